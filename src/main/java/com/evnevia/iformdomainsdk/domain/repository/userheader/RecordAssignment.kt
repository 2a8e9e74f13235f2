/*
 * Gson maps one JSON entry that pairs a SERVER_RECORD_PAGE_ID with its ASSIGNED_RECORDS list,
 * filling each list item as an AssignedRecord.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

    data class RecordAssignment(
        @Expose
        @SerializedName("SERVER_RECORD_PAGE_ID")
        val serverRecordPageId: Long,
        @Expose
        @SerializedName("ASSIGNED_RECORDS")
        val assignedRecords: List<AssignedRecord>
    )
