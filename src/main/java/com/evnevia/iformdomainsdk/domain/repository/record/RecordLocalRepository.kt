/*
 * Suspending local store contract for records and their parent-child links. Records are addressed
 * by a long id through the inherited Get and Delete. They are created with insertNewRecord and
 * changed either with setUploadStatus or with Android ContentValues. Children are tied to parents
 * by both local and server ids. Upload code reads ids, counts and UploadRecord objects, while
 * download code inserts processed results.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import android.content.ContentValues

import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.ParentRecord
import com.evnevia.iformdomainsdk.domain.repository.Delete
import com.evnevia.iformdomainsdk.domain.repository.Get
import com.evnevia.iformdomainsdk.domain.repository.record.download.ProcessedRecord
import com.evnevia.iformdomainsdk.domain.repository.record.upload.UploadRecordParams

interface RecordLocalRepository : Delete<Long, Unit>, Get<Long, Record?> {

    suspend fun dataIntegrityCheckForMissingParentServerIds()

    suspend fun dataRecordHasReadyChildRecords(recordId: Long): Boolean

    suspend fun getAllChildRecordIds(parentRecordId: Long): List<Long>

    suspend fun getAllParentRecordsReadyOrPartialUpload(): List<ParentRecord>

    suspend fun getAttribute(recordId: Long, attributeName: String): String?

    suspend fun getCountRecordsReadyForUpload(): Int

    suspend fun getRecordIdFromPageIdServerId(pageId: Long, serverId: Long): Long?

    suspend fun getRecordIdsReadyForUpload(): List<Long>

    /**
     * Maps a whole list of parent server ids to a list of local record ids in one suspending call,
     * rather than one lookup per parent.
     */
    suspend fun getRecordIsWithParentServerIds(parentServerIds: List<Long>): List<Long>

    suspend fun getRecordReadyForUpload(uploadRecordParams: UploadRecordParams): UploadRecord?

    suspend fun insertNewRecord(record: Record): Long

    /**
     * Takes and returns lists of ProcessedRecord.Success, so the caller gets Success entries back
     * rather than a count.
     */
    suspend fun insertProcessedRecords(processedRecords: List<ProcessedRecord.Success>): List<ProcessedRecord.Success>

    suspend fun setUploadStatus(recordId: Long, uploadStatus: Int)

    suspend fun shouldUpdateAssignedRecord(recordId: Long, serverId: Long): Boolean

    suspend fun updateChildrenServerParentId(parentRecordId: Long, parentServerId: Long)

    /**
     * Sets both the local parent record id and the parent server id of a single child in one call,
     * so the two links are given together.
     */
    suspend fun updateParentIdForChildRecord(childRecordId: Long, parentRecordId: Long, parentServerId: Long)

    /**
     * Changes arrive as Android ContentValues, a column-name to value map, so callers name columns
     * and values directly.
     */
    suspend fun updateRecord(recordId: Long, contentValues: ContentValues)
}
