/*
 * Holds one locally stored record's metadata and builds the request body that sends it with its
 * already-converted fields.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import java.util.Date

data class UploadRecord(val id: Long, val pageId: Long, val createdDate: Date,
                        val modifiedDate: Date, var uploadStatus: Int,
                        val createdLocation: String,
                        val modifiedLocation: String,
                        val parentId: Long, var parentServerId: Long,
                        val parentElementId: Long,
                        var parentPageId: Long,
                        var serverRecordId: Long,
                        val javascriptState: String?,
                        var deviceId: String) {
    /**
     * Arguments are positional, so their order must match RecordUploadBody's constructor. A
     * serverRecordId of 0 or below is sent as null, so 0 gives null and 42 gives 42. Both dates
     * become UTC ISO strings.
     */
    fun toRecordUploadBody(fields: List<UploadFieldBody>): RecordUploadBody =
            RecordUploadBody(
                parentServerId,
                parentPageId,
                parentElementId,
                if (serverRecordId > 0) serverRecordId else null,
                createdDate.toUTCString(),
                modifiedDate.toUTCString(),
                createdLocation,
                modifiedLocation,
                deviceId,
                javascriptState,
                id,
                parentId,
                fields
            )
}
