/*
 * Formats a date-time field for upload: a numeric value, read as epoch seconds, becomes a
 * "yyyy-MM-dd HH:mm:ss" string in UTC, while stored text passes through unchanged and a missing
 * value gives "".
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields

import com.evnevia.iformdomainsdk.domain.repository.record.UploadField
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class DateTimeUploadField(
    elementId: Long,
    required: Boolean,
    valueTxt: String?,
    valueNum: Double?
) : UploadField(elementId, required, valueTxt, valueNum) {
    override suspend fun getValue(): String {

        return when {
            valueNum != null -> {
                // Both the formatter and the conversion use UTC, so the output does not depend on
                // the device zone; 86400.0 gives "1970-01-02 00:00:00".
                val sdf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                    .withZone(ZoneId.of("UTC"))
                // valueNum holds epoch seconds, so it is multiplied by 1000 for milliseconds; the
                // fraction of a second is dropped by toLong.
                sdf.format(Instant.ofEpochMilli((valueNum.toLong()) * 1000).atZone(
                    ZoneId.of("UTC")).toLocalDateTime())
            }
            valueTxt != null -> {
                valueTxt
            }
            else -> {
                ""
            }
        }
    }
}
