/*
 * Stores user-to-group links in a local SQLCipher table. It deletes rows whose ids are outside a
 * given list and inserts new links in one transaction, leaving conflicting existing rows
 * untouched.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.usergroup

import android.content.ContentValues

import com.evnevia.iformdomainsdk.domain.repository.usergroup.UserGroupLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserGroupDetail

import net.sqlcipher.database.SQLiteDatabase

class UserGroupSqlRepository(
    private val userDatabase: SQLiteDatabase
) : UserGroupLocalRepository {

    override suspend fun deleteUserGroupsNotAssigned(userIds: List<Long>) {
        val args = "ID NOT IN ( " + userIds.joinToString() + " )"
        // An empty id list clears the whole table; otherwise the ids are joined, as in ID NOT IN (
        // 1, 2 ).
        if(userIds.isEmpty()) userDatabase.delete(TABLE, null, null)
        else userDatabase.delete(TABLE, args, null)
    }

    override suspend fun save(userGroupDetails: List<UserGroupDetail>): Int {
        var count = 0
        userDatabase.beginTransaction()
        try {
        // A single ContentValues is reused and cleared on each pass, so no field carries over from
        // the previous detail.
        val values = ContentValues()
        for(userGroupDetail in userGroupDetails) {
            values.clear()
            values.put("ID", userGroupDetail.id)
            values.put("GROUP_ID", userGroupDetail.groupId)
            values.put("USER_ID", userGroupDetail.userId)
            // With CONFLICT_IGNORE, a row clashing with an existing key is skipped, and only
            // non-negative returned ids add to the count.
            val i = userDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE)
            if(i > -1) count++
        }
        userDatabase.setTransactionSuccessful()
        } finally {
        userDatabase.endTransaction()
        }
        return count
    }

    companion object {
        const val TABLE = "ZCUserGroup"
    }
}
