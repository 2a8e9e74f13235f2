/*
 * Maps a downloaded JSON assignee string to a string field value and blanks it when it names the
 * user passed to the constructor.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadField

class AssignToDownloadField(private val currentUser: String) : DownloadField {

    // A record assigned to the current user is stored with an empty assignee.
    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> = LocalResponse.Success(
        when {
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> {
                // The match ignores case, so "Alice" matches a current user of "alice" and becomes
                // "". Any other name is kept exactly as sent.
                FieldValue.StringValue(if (currentUser.equals(element.asJsonPrimitive.asString, true)) "" else element.asJsonPrimitive.asString, 0)
            }
            else -> {
                // JSON null, numbers, booleans, arrays and objects all give NullValue, still
                // wrapped in Success.
                FieldValue.NullValue
            }
        }
    )
}
