/*
 * Reads a JSON number as a Double into a NumberValue tagged 1. Anything else, including a numeric
 * string such as "5", becomes NullValue.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue.NullValue
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue.NumberValue
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadField

internal class NumberDownloadField : DownloadField {
    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isNumber) {
            return LocalResponse.Success(NullValue)
        }

        // asDouble widens integers, so 3 becomes 3.0, and longs above 2^53 may lose precision.
        val value = element.asJsonPrimitive.asDouble
        return LocalResponse.Success(NumberValue(value, 1))
    }
}
