package com.evnevia.iformdomainsdk.data.repositoryimplementations.record

/**
 * An object used for searching for orphaned records. A orphaned record is one where the parent record id
 * points to a record that has been deleted and no longer exists.
 */
internal data class OrphanedRecord(val id: Long, val parentId: Long)
