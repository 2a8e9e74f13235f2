/*
 * Stores, reads and links form data records in the ZCDataRecord table of a SQLCipher database.
 * Records form a tree: PARENT_ID holds the parent's local ID and PARENT_SERVER_ID holds the
 * parent's server ID. The upload queries treat a record as ready when UPLOADSTATUS is below 100 or
 * NULL and IS_DRAFT is 0. Dates are stored as whole seconds and become millisecond Date values
 * when read. Several methods build on others: insertProcessedRecords uses insertNewRecord and then
 * updateParentIdForChildRecord, which resolves parents through getRecordIdFromPageIdServerId; the
 * ready-ID list walks subtrees with getAllChildRecordIds; and single-row writes go through
 * updateRecord.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record

import android.content.ContentValues
import com.evnevia.iformdomainsdk.domain.repository.record.Record
import com.evnevia.iformdomainsdk.domain.repository.record.RecordLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.record.UploadRecord
import com.evnevia.iformdomainsdk.domain.repository.record.download.ProcessedRecord
import com.evnevia.iformdomainsdk.domain.repository.record.upload.UploadRecordParams
import net.sqlcipher.database.SQLiteDatabase
import java.util.Date

/**
 * Implements RecordLocalRepository on one database handle that it keeps for its lifetime; no
 * method here opens or closes that handle.
 */
class RecordSqlRepository(
    private val userDatabase: SQLiteDatabase
) : RecordLocalRepository {

    companion object {
        /**
         * Used by the query helpers and put into the raw SQL strings;
         * getRecordIsWithParentServerIds writes the table name out instead.
         */
        const val TABLE = "ZCDataRecord"
    }

    /**
     * Selects the row by local ID only. The upload status is read into the result but not filtered
     * on, so any existing record is returned. Returns null when no row has that ID.
     */
    override suspend fun getRecordReadyForUpload(
        params: UploadRecordParams
    ): UploadRecord? =
        userDatabase.query(
            TABLE,
            arrayOf(
                "PAGE_ID",
                "CREATED_DATE",
                "MODIFIED_DATE",
                "UPLOADSTATUS",
                "CREATED_LOCATION",
                "MODIFIED_LOCATION",
                "PARENT_ID",
                "PARENT_SERVER_ID",
                "PARENT_ELEMENT_ID",
                "SERVER_ID",
                "JAVASCRIPT_STATE",
            ),
            "ID=?",
            arrayOf(params.recordId.toString()),
            null,
            null,
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                val pageId = cursor.getLong(cursor.getColumnIndex("PAGE_ID"))
                // Seconds are turned into milliseconds; a stored 90 becomes Date(90000).
                val createdDate =
                    Date(cursor.getLong(cursor.getColumnIndex("CREATED_DATE")) * 1000)
                val lastModifiedDate =
                    Date(cursor.getLong(cursor.getColumnIndex("MODIFIED_DATE")) * 1000)
                val uploadStatus = cursor.getInt(cursor.getColumnIndex("UPLOADSTATUS"))
                val createdLocation = cursor.getString(cursor.getColumnIndex("CREATED_LOCATION"))
                val modifiedLocation = cursor.getString(cursor.getColumnIndex("MODIFIED_LOCATION"))
                val parentRecordId = cursor.getLong(cursor.getColumnIndex("PARENT_ID"))
                val parentServerId = cursor.getLong(cursor.getColumnIndex("PARENT_SERVER_ID"))
                val parentElementId = cursor.getLong(cursor.getColumnIndex("PARENT_ELEMENT_ID"))
                val serverId = cursor.getLong(cursor.getColumnIndex("SERVER_ID"))
                val javascriptState = cursor.getString(cursor.getColumnIndex("JAVASCRIPT_STATE"))
                // The device ID comes from the caller's params, not from the table.
                val deviceId = params.deviceId

                // parentPageId is filled in by the upload use case.
                UploadRecord(
                    id = params.recordId,
                    pageId = pageId,
                    deviceId = deviceId,
                    createdDate = createdDate,
                    modifiedDate = lastModifiedDate,
                    uploadStatus = uploadStatus,
                    createdLocation = createdLocation,
                    modifiedLocation = modifiedLocation,
                    parentId = parentRecordId,
                    parentServerId = parentServerId,
                    parentElementId = parentElementId,
                    parentPageId = 0,
                    serverRecordId = serverId,
                    javascriptState = javascriptState
                )
            } else {
                null
            }
        }

    /**
     * Returns local IDs of ready, non-draft records whose parent server ID is in the list. The IDs
     * are joined into the SQL text, so [5, 9] gives "in (5,9)". Because they are Longs, only
     * digits and minus signs reach the SQL.
     */
    override suspend fun getRecordIsWithParentServerIds(parentServerIds: List<Long>): List<Long> {
        val query =
            "select ID from ZCDataRecord where PARENT_SERVER_ID in (${parentServerIds.joinToString(",")}) and " +
                "(UPLOADSTATUS < 100 or UPLOADSTATUS is NULL) " +
                "and IS_DRAFT=0"

        val recordIds = mutableListOf<Long>()
        // No bind arguments are passed, because the values are already in the query text.
        userDatabase.rawQuery(query, null).use { cursor ->
            while (cursor.moveToNext()) {
                recordIds.add(cursor.getLong(cursor.getColumnIndex("ID")))
            }
        }
        return recordIds
    }

    // Fills in PARENT_SERVER_ID for child records whose parent has meanwhile received a server id
    override suspend fun dataIntegrityCheckForMissingParentServerIds() {
        // Finds child records that have a local parent but no parent server ID yet. Lookup records
        // are left out.
        val query = userDatabase.query(
            TABLE,
            arrayOf("ID", "PARENT_ID"),
            "PARENT_ID>0 AND PARENT_SERVER_ID=0 AND IS_LOOKUP=0",
            null,
            null,
            null,
            null
        )
        // Set to a fresh list inside use, so the later safe calls run whenever the cursor was
        // opened.
        var recordsWithMissingParentServerIds: List<OrphanedRecord>? = null
        query.use { cursor ->
            recordsWithMissingParentServerIds = mutableListOf()
            while (cursor.moveToNext()) {
                val recordId = cursor.getLong(cursor.getColumnIndex("ID"))
                val parentRecordId = cursor.getLong(cursor.getColumnIndex("PARENT_ID"))
                recordsWithMissingParentServerIds?.add(
                    OrphanedRecord(
                        recordId,
                        parentRecordId
                    )
                )
            }
        }
        // Groups children by parent so each parent's SERVER_ID is read once; children 7 and 8
        // under parent 3 give {3: [(7,3), (8,3)]}.
        val groupedChildRecords =
            recordsWithMissingParentServerIds?.groupBy { (_, parentId) -> parentId }

        groupedChildRecords?.forEach { (parentRecordId, childRecords) ->
            val query1 = userDatabase.query(
                TABLE,
                arrayOf("SERVER_ID"),
                "ID=?",
                arrayOf(parentRecordId.toString()),
                null,
                null,
                null
            )
            // Stays 0 when the parent row no longer exists.
            var parentServerId: Long = 0
            query1.use { cursor ->
                if (cursor.moveToFirst()) {
                    parentServerId = cursor.getLong(cursor.getColumnIndex("SERVER_ID"))
                }
            }

            // Only a positive server ID is copied. While the parent still has 0, its children are
            // left unchanged and are picked up again on the next run.
            if (parentServerId > 0) {
                // The destructuring takes the first component, which is the child record ID given
                // to OrphanedRecord above.
                childRecords.forEach { (recordId) ->
                    updateRecord(
                        recordId,
                        ContentValues(1).apply {
                            put("PARENT_SERVER_ID", parentServerId)
                        }
                    )
                }
            }
        }
    }

    /**
     * Depth-first check that returns true as soon as any non-draft descendant has status 0 or 1.
     * Every non-draft child is searched further, whatever its own status. A draft child is skipped
     * together with its whole subtree.
     */
    override suspend fun dataRecordHasReadyChildRecords(dataRecordId: Long): Boolean {
        userDatabase.query(
            TABLE,
            arrayOf("ID", "UPLOADSTATUS"),
            "PARENT_ID=? and IS_DRAFT=0",
            arrayOf(dataRecordId.toString()),
            null,
            null,
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val recordId: Long = cursor.getLong(cursor.getColumnIndex("ID"))
                val uploadStatus: Int = cursor.getInt(cursor.getColumnIndex("UPLOADSTATUS"))
                // A child with status 100 fails this test, but if its own child has status 1, the
                // recursive call below still returns true.
                if (uploadStatus == 0 || uploadStatus == 1) {
                    return true
                }

                if (dataRecordHasReadyChildRecords(recordId)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Builds the list in two passes. The first pass takes ready, non-draft top-level records, each
     * followed at once by all its descendants. The second pass takes ready, non-draft children
     * whose parent has status 100 or 200, again each followed by its descendants. A parent always
     * comes before its own subtree.
     */
    override suspend fun getRecordIdsReadyForUpload(): List<Long> {
        val recordIds = mutableListOf<Long>()

        // Read parent records part
        userDatabase.rawQuery(
            "SELECT ID, PARENT_ID FROM $TABLE WHERE PARENT_ID=0 AND " +
                "(UPLOADSTATUS < 100 OR UPLOADSTATUS IS NULL) " +
                "AND IS_DRAFT=0",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val recordId = cursor.getLong(cursor.getColumnIndex("ID"))

                recordIds.add(recordId)
                // getAllChildRecordIds does not filter, so descendants are added whatever their
                // status or draft flag.
                recordIds.addAll(getAllChildRecordIds(recordId))
            }
        }

        // Read partial records
        userDatabase.rawQuery(
            "SELECT ID, PARENT_ID FROM $TABLE WHERE PARENT_ID IN " +
                "(SELECT ID FROM $TABLE WHERE UPLOADSTATUS in (100, 200)) " +
                "AND (UPLOADSTATUS < 100 OR UPLOADSTATUS IS NULL) " +
                "AND IS_DRAFT=0",
            null
        )
            .use { cursor ->
                while (cursor.moveToNext()) {
                    val recordId = cursor.getLong(cursor.getColumnIndex("ID"))

                    recordIds.add(recordId)
                    recordIds.addAll(getAllChildRecordIds(recordId))
                }
            }

        return recordIds
    }

    /**
     * Counts every ready, non-draft row, top-level or child. It does not follow the parent rules
     * of getRecordIdsReadyForUpload, so the count and that list's size can differ. Returns 0 if
     * the cursor has no row.
     */
    override suspend fun getCountRecordsReadyForUpload(): Int {
        userDatabase.rawQuery(
            "select count(*) from $TABLE where " +
                "($TABLE.UPLOADSTATUS < 100 or UPLOADSTATUS IS NULL) and IS_DRAFT=0",
            null
        )
            .use { cursor ->
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0)
                } else {
                    return 0
                }
            }
    }

    /**
     * Maps a page and server ID pair to the local ID. If several rows match, only the first row
     * the cursor returns is used; null when none match.
     */
    override suspend fun getRecordIdFromPageIdServerId(pageId: Long, serverId: Long): Long? =
        userDatabase.query(
            TABLE,
            arrayOf("ID"),
            "PAGE_ID=? and SERVER_ID=?",
            arrayOf(pageId.toString(), serverId.toString()),
            null,
            null,
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                val recordId = cursor.getLong(cursor.getColumnIndex("ID"))
                recordId
            } else {
                null
            }
        }

    /**
     * Returns non-draft top-level records with status 200, below 100 or NULL. Status 100 is left
     * out.
     */
    override suspend fun getAllParentRecordsReadyOrPartialUpload(): List<ParentRecord> {
        val parentRecords = mutableListOf<ParentRecord>()

        userDatabase.rawQuery(
            "select ID, SERVER_ID, UPLOADSTATUS from $TABLE where PARENT_ID = 0 AND " +
                "(UPLOADSTATUS = 200 or UPLOADSTATUS < 100 or UPLOADSTATUS is NULL) AND " +
                "IS_DRAFT=0",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                parentRecords.add(
                    ParentRecord(
                        id = cursor.getLong(cursor.getColumnIndex("ID")),
                        serverId = cursor.getLong(cursor.getColumnIndex("SERVER_ID")),
                        uploadStatus = cursor.getInt(cursor.getColumnIndex("UPLOADSTATUS"))
                    )
                )
            }
        }
        return parentRecords
    }

    /**
     * Returns the row ID from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    override suspend fun insertNewRecord(
        newRecord: Record
    ): Long =
        userDatabase.insert(
            TABLE,
            null,
            ContentValues().apply {
                put("PAGE_ID", newRecord.pageId)
                // Milliseconds become whole seconds by integer division, so 90999 ms is stored as
                // 90.
                put("CREATED_DATE", newRecord.createdDate.time / 1000)
                // The !! throws if modifiedDate is null, so callers must set it before inserting.
                put("MODIFIED_DATE", newRecord.modifiedDate?.time!! / 1000)
                // Every new record gets this fixed name.
                put("NAME", "No Name")
                put("UPLOADSTATUS", newRecord.uploadStatus)
                // Boolean values go in as 1 or 0; get reads them back with == 1.
                put("IS_DRAFT", newRecord.isDraft)
                put("CREATED_LOCATION", newRecord.createdLocation)
                put("MODIFIED_LOCATION", newRecord.modifiedLocation)
                put("PARENT_ID", newRecord.parentId)
                put("PARENT_SERVER_ID", newRecord.parentServerId)
                put("PARENT_ELEMENT_ID", newRecord.parentElementId)
                put("SERVER_ID", newRecord.serverId)
                put("IS_FROM_SERVER", newRecord.isFromServer)
                put("IS_LOOKUP", newRecord.isLookup)
                put("JAVASCRIPT_STATE", newRecord.javascriptState)
            }
        )

    /**
     * Inserts a batch in one transaction. The first pass inserts every record and writes the new
     * local ID into the record and each of its data fields. The second pass links children to
     * parents. It must run after all inserts, so that a parent inserted in the same batch can be
     * found by page and server ID. Returns the same list, now carrying the assigned IDs.
     */
    override suspend fun insertProcessedRecords(processedRecords: List<ProcessedRecord.Success>): List<ProcessedRecord.Success> {
        var insertedRecords = 0

        // The transaction is always ended. An exception from an insert or update rolls it back
        // and is then passed on to the caller.
        userDatabase.beginTransaction()
        try {

        processedRecords.forEach { processedRecord ->
            val recordId = insertNewRecord(processedRecord.record)
            if (recordId > 0) {
                insertedRecords++
            }
            // The caller reads these assigned IDs from the returned objects.
            processedRecord.record.id = recordId

            processedRecord.datafields.forEach { data ->
                data.recordId = recordId
            }
        }

        processedRecords.forEach { processedRecord ->
            val parentPageId = processedRecord.parentPageId
            // A parentPageId of 0 or less marks a top-level record, which has no parent to
            // resolve.
            if (parentPageId > 0) {
                updateParentIdForChildRecord(
                    processedRecord.record.id,
                    processedRecord.record.parentServerId,
                    parentPageId
                )
            }
        }

        // Marked successful only after both passes, so a failure in either pass leaves none of the
        // batch committed.
        userDatabase.setTransactionSuccessful()
        } finally {
            userDatabase.endTransaction()
        }

        return processedRecords
    }

    /**
     * The attribute string is used as the column name in the projection, so the caller must pass a
     * real column of ZCDataRecord. Returns null when no row has that ID.
     */
    override suspend fun getAttribute(recordId: Long, attribute: String): String? =
        userDatabase.query(
            TABLE,
            arrayOf(attribute),
            "ID=?",
            arrayOf(recordId.toString()),
            null,
            null,
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                val attributeValue = cursor.getString(cursor.getColumnIndex(attribute))
                attributeValue
            } else {
                null
            }
        }

    /**
     * Depth-first list of all descendants, in cursor order, with each child followed at once by
     * its own subtree. If 1 has children 2 and 3, and 2 has child 4, the result is [2, 4, 3]. No
     * status or draft filter is applied.
     */
    override suspend fun getAllChildRecordIds(parentId: Long): List<Long> {
        val recordIds = mutableListOf<Long>()

        userDatabase.query(
            TABLE,
            arrayOf("ID"),
            "PARENT_ID=?",
            arrayOf(parentId.toString()),
            null,
            null,
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val recordId = cursor.getLong(cursor.getColumnIndex("ID"))
                recordIds.add(recordId)
                recordIds.addAll(getAllChildRecordIds(recordId))
            }
        }

        return recordIds
    }

    /**
     * Reads every column of the row, with a null projection. Flag columns are true only when they
     * hold 1, and the result is null when the ID is not found.
     */
    override suspend fun get(recordId: Long): Record? =
        userDatabase.query(
            TABLE,
            null,
            "ID=?",
            arrayOf(recordId.toString()),
            null,
            null,
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                val pageId = cursor.getLong(cursor.getColumnIndex("PAGE_ID"))
                val createdDate = Date(cursor.getLong(cursor.getColumnIndex("CREATED_DATE")) * 1000)
                val modifiedDate =
                    Date(cursor.getLong(cursor.getColumnIndex("MODIFIED_DATE")) * 1000)
                val uploadStatus = cursor.getInt(cursor.getColumnIndex("UPLOADSTATUS"))
                val isDraft = cursor.getInt(cursor.getColumnIndex("IS_DRAFT")) == 1
                val createdLocation = cursor.getString(cursor.getColumnIndex("CREATED_LOCATION"))
                val modifiedLocation = cursor.getString(cursor.getColumnIndex("MODIFIED_LOCATION"))
                val parentRecordId = cursor.getLong(cursor.getColumnIndex("PARENT_ID"))
                val parentServerId = cursor.getLong(cursor.getColumnIndex("PARENT_SERVER_ID"))
                val parentElementId = cursor.getLong(cursor.getColumnIndex("PARENT_ELEMENT_ID"))
                val serverId = cursor.getLong(cursor.getColumnIndex("SERVER_ID"))
                val isFromServer = cursor.getInt(cursor.getColumnIndex("IS_FROM_SERVER")) == 1
                val isLookup = cursor.getInt(cursor.getColumnIndex("IS_LOOKUP")) == 1
                val javascriptState = cursor.getString(cursor.getColumnIndex("JAVASCRIPT_STATE"))

                Record(
                    id = recordId,
                    pageId = pageId,
                    createdDate = createdDate,
                    modifiedDate = modifiedDate,
                    uploadStatus = uploadStatus,
                    isDraft = isDraft,
                    createdLocation = createdLocation,
                    modifiedLocation = modifiedLocation,
                    parentId = parentRecordId,
                    parentServerId = parentServerId,
                    parentElementId = parentElementId,
                    serverId = serverId,
                    isFromServer = isFromServer,
                    isLookup = isLookup,
                    javascriptState = javascriptState
                )
            } else {
                null
            }
        }

    override suspend fun delete(recordId: Long) {
        // Only this row is deleted; rows that name it as PARENT_ID are not touched here.
        userDatabase.delete(TABLE, "ID=?", arrayOf(recordId.toString()))
    }

    override suspend fun setUploadStatus(recordId: Long, uploadStatus: Int) {
        // Writes only UPLOADSTATUS for the single row with this local ID.
        userDatabase.update(
            TABLE,
            ContentValues(1).apply {
                put("UPLOADSTATUS", uploadStatus)
            },
            "ID=?",
            arrayOf(recordId.toString())
        )
    }

    override suspend fun updateParentIdForChildRecord(
        recordId: Long,
        parentServerId: Long,
        parentPageId: Long
    ) {
        // If no record matches the parent's page and server ID, the child's PARENT_ID is left
        // unchanged.
        val parentId = getRecordIdFromPageIdServerId(parentPageId, parentServerId)
        parentId?.let {
            updateRecord(
                recordId,
                ContentValues().apply {
                    put("PARENT_ID", it)
                }
            )
        }
    }

    /**
     * Sets PARENT_SERVER_ID on the direct children of the given local parent only, not on deeper
     * descendants.
     */
    override suspend fun updateChildrenServerParentId(parentId: Long, parentServerId: Long) {
        userDatabase.update(
            TABLE,
            ContentValues(1).apply {
                put("PARENT_SERVER_ID", parentServerId)
            }, "PARENT_ID=?",
            arrayOf(parentId.toString())
        )
    }

    /**
     * Returns true when the matching record came from the server or has status 100. Returns false
     * when no row matches. Only the first matching row is checked.
     */
    override suspend fun shouldUpdateAssignedRecord(serverId: Long, pageId: Long): Boolean {
        userDatabase.query(
            TABLE,
            arrayOf("IS_FROM_SERVER", "UPLOADSTATUS"),
            "PAGE_ID=? AND SERVER_ID=?",
            arrayOf(pageId.toString(), serverId.toString()),
            null,
            null,
            null
        ).use { cursor ->

            if (cursor.moveToFirst()) {
                val isFromServer = cursor.getInt(cursor.getColumnIndex("IS_FROM_SERVER"))
                val uploadStatus = cursor.getInt(cursor.getColumnIndex("UPLOADSTATUS"))
                return isFromServer == 1 || uploadStatus == 100
            }
        }
        return false
    }

    /**
     * Applies the given column updates to the one row with this local ID. Keys in updates must be
     * column names of ZCDataRecord.
     */
    override suspend fun updateRecord(
        recordId: Long,
        updates: ContentValues
    ) {
        userDatabase.update(
            TABLE,
            updates,
            "ID=?",
            arrayOf(recordId.toString())
        )
    }
}
