/*
 * Converts a comma-separated string of option values into a metadata string of the form
 * {"json":{"A":true,...}}. Only values that OptionLocalRepository accepts for this elementId are
 * kept, and the result is returned as a StringValue tagged 7.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue.NullValue
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue.StringValue
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.OptionLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadField

internal class MultiSelectDownloadField(
    private val optionLocalRepository: OptionLocalRepository,
    private val elementId: Long
) : DownloadField {
    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) {
            return LocalResponse.Success(NullValue)
        }

        val value = element.asJsonPrimitive.asString
        // Parts are not trimmed, so "A, B" checks " B" with its leading space, and an empty string
        // yields one empty part. Repeated values collapse into one key. Example: "A,B,X" with X
        // invalid gives {"json":{"A":true,"B":true}}.
        val values = value.split(",")
        val json = JsonObject()

        for (multiValue in values) {
            if (optionLocalRepository.isValidOption(multiValue, elementId)) {
                json.addProperty(multiValue, true)
            }
        }

        val wrappedJson = JsonObject()
        wrappedJson.add("json", json)
        val metaJson = wrappedJson.toString()
        return LocalResponse.Success(StringValue(metaJson, 7))
    }
}
