package com.evnevia.iformdomainsdk.data.repositoryimplementations.record

/**
 * A parent record, used when filtering records.
 */
data class ParentRecord(val id : Long, val serverId: Long, val uploadStatus: Int)
