/*
 * Turns a date field into upload text: epoch seconds become an ISO "yyyy-MM-dd" date, otherwise
 * the stored text or "" is returned.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields

import com.evnevia.iformdomainsdk.domain.repository.record.UploadField
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class DateUploadField(
    elementId: Long,
    required: Boolean,
    valueTxt: String?,
    valueNum: Double?
) : UploadField(elementId, required, valueTxt, valueNum) {
    override suspend fun getValue(): String {

        return when {
            valueNum != null -> {
                val sdf = DateTimeFormatter.ISO_LOCAL_DATE
                // The date is taken in the device's default zone, so 86400.0 gives "1970-01-02"
                // under UTC but "1970-01-01" in a zone behind UTC.
                sdf.format(Instant.ofEpochMilli((valueNum.toLong() ) * 1000).atZone(
                    ZoneId.systemDefault()).toLocalDate())
            }
            else -> {
                valueTxt ?: ""
            }
        }
    }
}
