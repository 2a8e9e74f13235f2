/*
 * Suspending local store contract for records and their parent-child links. Records are addressed
 * by a long id through the inherited Get and Delete. They are created with insertNewRecord and
 * changed either with setUploadStatus or with Android ContentValues. Children are tied to parents
 * by both local and server ids. Upload code reads ids, counts and UploadRecord objects, while
 * download code inserts processed results.
 */
package com.evnevia.iformdomainsdk.domain.repository.record;

import android.content.ContentValues;

import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.ParentRecord;
import com.evnevia.iformdomainsdk.domain.repository.Delete;
import com.evnevia.iformdomainsdk.domain.repository.Get;
import com.evnevia.iformdomainsdk.domain.repository.record.download.ProcessedRecord;
import com.evnevia.iformdomainsdk.domain.repository.record.upload.UploadRecordParams;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface RecordLocalRepository extends Delete<Long, Unit>, Get<Long, Record> {

    Object dataIntegrityCheckForMissingParentServerIds(Continuation<? super Unit> continuation);

    Object dataRecordHasReadyChildRecords(long recordId, Continuation<? super Boolean> continuation);

    Object getAllChildRecordIds(long parentRecordId, Continuation<? super List<Long>> continuation);

    Object getAllParentRecordsReadyOrPartialUpload(Continuation<? super List<ParentRecord>> continuation);

    Object getAttribute(long recordId, String attributeName, Continuation<? super String> continuation);

    Object getCountRecordsReadyForUpload(Continuation<? super Integer> continuation);

    Object getRecordIdFromPageIdServerId(long pageId, long serverId, Continuation<? super Long> continuation);

    Object getRecordIdsReadyForUpload(Continuation<? super List<Long>> continuation);

    /**
     * Maps a whole list of parent server ids to a list of local record ids in one suspending call,
     * rather than one lookup per parent.
     */
    Object getRecordIsWithParentServerIds(List<Long> parentServerIds, Continuation<? super List<Long>> continuation);

    Object getRecordReadyForUpload(UploadRecordParams uploadRecordParams, Continuation<? super UploadRecord> continuation);

    Object insertNewRecord(Record record, Continuation<? super Long> continuation);

    /**
     * Takes and returns lists of ProcessedRecord.Success, so the caller gets Success entries back
     * rather than a count.
     */
    Object insertProcessedRecords(List<ProcessedRecord.Success> processedRecords, Continuation<? super List<ProcessedRecord.Success>> continuation);

    Object setUploadStatus(long recordId, int uploadStatus, Continuation<? super Unit> continuation);

    Object shouldUpdateAssignedRecord(long recordId, long serverId, Continuation<? super Boolean> continuation);

    Object updateChildrenServerParentId(long parentRecordId, long parentServerId, Continuation<? super Unit> continuation);

    /**
     * Sets both the local parent record id and the parent server id of a single child in one call,
     * so the two links are given together.
     */
    Object updateParentIdForChildRecord(long childRecordId, long parentRecordId, long parentServerId, Continuation<? super Unit> continuation);

    /**
     * Changes arrive as Android ContentValues, a column-name to value map, so callers name columns
     * and values directly.
     */
    Object updateRecord(long recordId, ContentValues contentValues, Continuation<? super Unit> continuation);
}
