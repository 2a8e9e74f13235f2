/*
 * Maps a downloaded JSON value to a text field value by passing strings through unchanged.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadField

class TextDownloadField : DownloadField {
    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        // Only JSON strings qualify; numbers, booleans, JSON null, arrays and objects all become a
        // null value rather than being converted to text.
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            return LocalResponse.Success(FieldValue.StringValue(element.asJsonPrimitive.asString, 0))
        } else {
            return LocalResponse.Success(FieldValue.NullValue)
        }
    }
}
