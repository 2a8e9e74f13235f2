/*
 * Keeps the local page-group table in step with a set of assignments. save inserts rows inside one
 * transaction, skips rows whose insert conflicts, and returns how many went in.
 * deletePageGroupsNotAssigned removes each row whose ID is outside the given list, or every row
 * when the list is empty.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.pagegroup

import android.content.ContentValues

import com.evnevia.iformdomainsdk.domain.repository.pagegroup.PageGroupLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.userheader.PageGroupDetail

import net.sqlcipher.database.SQLiteDatabase

class PageGroupSqlRepository(private val userDatabase: SQLiteDatabase): PageGroupLocalRepository {
    override suspend fun deletePageGroupsNotAssigned(ids: List<Long>) {
        if(ids.isEmpty()){
            // A null where-clause deletes every row, so an empty list clears the whole table
            // instead of building an empty NOT IN list.
            userDatabase.delete(TABLE,null, null)
        }else {
            // joinToString separates with ", ", so ids 3 and 7 give "ID NOT IN ( 3, 7 )".
            val idList = ids.joinToString()
            userDatabase.delete(TABLE, "ID NOT IN ( $idList )", null)
        }
    }

    override suspend fun save(groups: List<PageGroupDetail>): Int {

        var insertCount = 0
        userDatabase.beginTransaction()
        try {
        val values : ContentValues = ContentValues()
        groups.forEach {
            values.clear()
            values.put("ID", it.id)
            values.put("GROUP_ID", it.groupId)
            values.put("PAGE_ID", it.pageId)
            // With CONFLICT_IGNORE a conflicting row is skipped and -1 comes back, so only rows
            // actually inserted are counted.
            val rowId = userDatabase.insertWithOnConflict(TABLE, null,values, SQLiteDatabase.CONFLICT_IGNORE)
            if(rowId > - 1){
                insertCount++
            }
        }

        // endTransaction commits only after this call, so an exception in the loop rolls back
        // every insert made so far.
        userDatabase.setTransactionSuccessful()
        } finally {
        userDatabase.endTransaction()
        }
        return insertCount
    }

    companion object {
        const val TABLE = "ZCPageGroup"
    }
}
