/*
 * Converts a downloaded server date-time string into whole seconds since the epoch using
 * TimeFormatter. Other JSON kinds give NullValue.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.data.TimeFormatter
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadField

class DateTimeDownloadField : DownloadField {

    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> = LocalResponse.Success(
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            // Nothing is caught here, so a malformed string is handled only by
            // parseServerDateString. The division drops milliseconds, so 1500 ms becomes 1.0.
            FieldValue.NumberValue((TimeFormatter.parseServerDateString(element.asString).time / 1000).toDouble(), 2)
        } else {
            FieldValue.NullValue
        }
    )
}
