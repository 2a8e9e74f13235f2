/*
 * Turns a downloaded JSON value into a picklist field value. It keeps the value only when it is a
 * string that the option repository accepts for this element's id; anything else, including an
 * unknown option, becomes a null value rather than an error.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.OptionLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadField

class SelectPicklistDownloadField(private val optionLocalRepository: OptionLocalRepository, private val elementId: Long): DownloadField {
    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        // The checks short-circuit, so the repository is queried only for string primitives; a
        // number such as 3 is dropped without any lookup.
        if(element.isJsonPrimitive && element.asJsonPrimitive.isString &&
            optionLocalRepository.isValidOption(element.asJsonPrimitive.asString, elementId)) {
            return LocalResponse.Success(FieldValue.StringValue(element.asJsonPrimitive.asString, 0))
        }else {
            return LocalResponse.Success(FieldValue.NullValue)
        }
    }
}
