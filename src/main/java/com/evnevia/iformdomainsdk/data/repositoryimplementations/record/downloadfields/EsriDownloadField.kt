/*
 * Copies a downloaded JSON string unchanged into a string field value. Every other JSON kind gives
 * NullValue.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadField

class EsriDownloadField : DownloadField {

    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        return LocalResponse.Success(
            when {
                element.isJsonPrimitive && element.asJsonPrimitive.isString -> {
                    // asString returns the text without the JSON quotes.
                    FieldValue.StringValue(element.asJsonPrimitive.asString, 6)
                }
                else -> {
                    // A numeric or boolean primitive is not turned into text here; it becomes
                    // NullValue.
                    FieldValue.NullValue
                }
            }
        )
    }
}
