/*
 * Maps a downloaded JSON boolean to a numeric toggle value, with true stored as 1.0 and false as
 * 0.0.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadField

class ToggleDownloadField: DownloadField {
    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        if(element.isJsonPrimitive && element.asJsonPrimitive.isBoolean) {
            if(element.asJsonPrimitive.asBoolean) {
                return LocalResponse.Success(FieldValue.NumberValue(1.0, 1))
            }
            else {
                return LocalResponse.Success(FieldValue.NumberValue(0.0, 1))
            }
        }
        else {
            // Unlike the other download fields here, non-boolean input does not become a null
            // value. It defaults to 0.0, the same as false, so the string "true" reads as off.
            return LocalResponse.Success(FieldValue.NumberValue(0.0, 1))
        }
    }
}
