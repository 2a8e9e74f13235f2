/*
 * Parses a downloaded "yyyy-MM-dd" JSON string into a number field value holding whole seconds
 * since the epoch. Non-strings and strings that fail to parse become NullValue rather than a
 * failure.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadField
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class DateDownloadField : DownloadField {

    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {
        return LocalResponse.Success(
            when {
                element.isJsonPrimitive && element.asJsonPrimitive.isString -> {
                    try {
                        // A new formatter is made on each call because SimpleDateFormat is not
                        // thread-safe. No time zone is set, so the date is read as midnight in the
                        // device's default zone.
                        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        val date = dateFormat.parse(element.asJsonPrimitive.asString)
                        // For example, midnight one day after the epoch is 86400000 ms, which
                        // becomes 86400.0.
                        FieldValue.NumberValue((date.time / 1000).toDouble(), 2)
                    } catch (e: ParseException) {
                        FieldValue.NullValue
                    }
                }
                else -> {
                    FieldValue.NullValue
                }
            }
        )
    }
}
