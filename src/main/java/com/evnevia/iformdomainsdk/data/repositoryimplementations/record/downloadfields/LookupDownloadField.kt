/*
 * Keeps a downloaded JSON object as its serialized text in a string field value, and gives
 * NullValue for anything else.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadField

class LookupDownloadField : DownloadField {

    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> = LocalResponse.Success(
        if (element.isJsonObject) {
            // toString writes compact JSON such as {"id":1}, which Gson can parse back.
            FieldValue.StringValue(element.asJsonObject.toString(), 7)
        } else {
            // Arrays, primitives and JSON null all end up here.
            FieldValue.NullValue
        }
    )
}
