/*
 * Stores pending post-processing actions as rows pairing a record id with an action name. Callers
 * insert a row for a record and action, read back the record ids waiting on one action, check
 * whether a record has any row at all, and delete a row once handled. Removal matches both
 * columns, so other actions for the same record stay in place.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.postprocessing

import android.content.ContentValues
import android.database.Cursor

import com.evnevia.iformdomainsdk.domain.repository.postprocessing.PostProcessingLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.postprocessing.PostProcessingRecord

import net.sqlcipher.database.SQLiteDatabase

import kotlin.io.use

internal class PostProcessingSqlRepository(private val userDatabase: SQLiteDatabase):
        PostProcessingLocalRepository {

    override suspend fun getPostProcessingRecordsForAction(action: String): List<PostProcessingRecord> {
        // Only RECORD_ID is read; each result takes its action from the argument, since the
        // where-clause already fixes it.
        val cursor : Cursor = userDatabase.query(
                TABLE,
                arrayOf("RECORD_ID"),
                "ACTION=?",
                arrayOf(action),
                null,
                null,
                null
        )

        // use closes the cursor even though the list is returned from inside the block; an action
        // with no rows gives an empty list.
        cursor.use {
            val postProcessingRecords = mutableListOf<PostProcessingRecord>()
            while(it.moveToNext()){
                val recordId = it.getLong(it.getColumnIndex("RECORD_ID"))
                postProcessingRecords.add(
                        PostProcessingRecord(recordId, action)
                )
            }
            return postProcessingRecords
        }
    }

    override suspend fun insertPostProcessingRecord(record: PostProcessingRecord) {
        userDatabase.insert(
                TABLE,
                null,
                ContentValues(2).also {
                    it.put("RECORD_ID" , record.dataRecordId)
                    it.put("ACTION", record.action)
                }
        )
    }

    override suspend fun recordHasPostProcessingRecord(recordId: Long): Boolean {
        userDatabase.query(
                TABLE,
                arrayOf("ACTION"),
                "RECORD_ID=?",
                arrayOf(recordId.toString()),
                null,
                null,
                null
        ).also {
            it.use {
                // moveToFirst is true only when at least one row exists, so this reports whether
                // any action, of any kind, is pending for the record.
                return it.moveToFirst()
            }
        }
    }

    override suspend fun removePostProcessingRecord(record: PostProcessingRecord) {
        // Record ids are bound as strings, matching how the query above binds them.
        userDatabase.delete(TABLE, "RECORD_ID=? AND ACTION=?", arrayOf(record.dataRecordId.toString(), record.action))
    }

    companion object{
        const val TABLE = "ZCRecordPostProcessing"
    }
}
