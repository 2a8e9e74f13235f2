/*
 * Converts a downloaded time-of-day string in HH:mm:ss form into a numeric field value counting
 * seconds. Non-string input and text that fails to parse both fall back to a null value.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadField
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TimeDownloadField : DownloadField {
    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

            return try {
                // The pattern holds no date, so parsing yields that time on 1 January 1970 in the
                // default time zone. In UTC, "01:30:00" gives 5,400,000 ms, which is stored as
                // 5400.0; other zones shift the result by their offset.
                val parsedDate: Date = dateFormat.parse(element.asJsonPrimitive.asString)
                // Stored as whole seconds
                LocalResponse.Success(FieldValue.NumberValue((parsedDate.time / 1000).toDouble(), 2))
            } catch (e: ParseException) {
                LocalResponse.Success(FieldValue.NullValue)
            }
        } else {
            return LocalResponse.Success(FieldValue.NullValue)
        }
    }
}
