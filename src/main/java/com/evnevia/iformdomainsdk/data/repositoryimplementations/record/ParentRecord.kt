package com.evnevia.iformdomainsdk.data.repositoryimplementations.record

/**
 * A parent record, used when filtering records.
 */
internal data class ParentRecord(val id : Long, val serverId: Long, val uploadStatus: Int)
