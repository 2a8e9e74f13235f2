/*
 * Holds one assigned record as Gson maps it from upper-case JSON keys; because of @Expose, each
 * field is read or written only when Gson is set to honour that annotation.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AssignedRecord(
@Expose @SerializedName("ASSIGNMENT_ID")
val assignmentId: Long,
@Expose @SerializedName("SERVER_RECORD_ID")
val serverRecordId: Long,
@Expose @SerializedName("SERVER_RECORD_LOOKUP")
val serverRecordLookup: String,
@Expose @SerializedName("SERVER_RECORD_TOP_PAGE_ID")
val serverRecordTopPageId: Long,
@Expose @SerializedName("SERVER_RECORD_TOP_RECORD_ID")
val serverRecordTopRecordId: Long
)
