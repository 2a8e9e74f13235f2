/*
 * Formats a time field for upload: epoch seconds become an "HH:mm" time of day, otherwise the
 * stored text or "" is returned.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields

import com.evnevia.iformdomainsdk.domain.repository.record.UploadField
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date

class TimeUploadField(
    elementId: Long,
    required: Boolean,
    valueTxt: String?,
    valueNum: Double?
) : UploadField(elementId, required, valueTxt, valueNum) {
    override suspend fun getValue(): String {

        return when {
            valueNum != null -> {
                val sdf = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.from(ZoneOffset.UTC))
                // The time of day is taken in the device's default zone and seconds are dropped,
                // so 3660.0 gives "01:01" only where that zone is UTC.
                sdf.format(LocalDateTime.ofInstant(Date((valueNum.toLong()) * 1000).toInstant(), ZoneId.systemDefault()).toLocalTime())
            }
            else -> {
                valueTxt ?: ""
            }
        }
    }
}
