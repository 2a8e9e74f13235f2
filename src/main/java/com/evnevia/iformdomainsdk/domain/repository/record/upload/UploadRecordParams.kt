/*
 * Identifies one record to upload and the device it comes from.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.upload

data class UploadRecordParams(
    val recordId: Long,
    val deviceId: String
)
