/*
 * Keeps a local user table in an SQLCipher database. save upserts rows, deleteUsersNotAssigned
 * prunes them, and getUserName reads back one column; only save groups its writes in a
 * transaction.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.user

import android.content.ContentValues

import com.evnevia.iformdomainsdk.domain.repository.user.User
import com.evnevia.iformdomainsdk.domain.repository.user.UserLocalRepository

import net.sqlcipher.database.SQLiteDatabase

class UserSqlRepository(
    private val userDatabase: SQLiteDatabase
) : UserLocalRepository {

    override suspend fun deleteUsersNotAssigned(userIds: List<Long>) {
        // joinToString separates ids with ", ", so [3, 7] gives ID NOT IN ( 3, 7 ), while an empty
        // list deletes every row instead.
        val args = "ID NOT IN ( " + userIds.joinToString() + " )"
        if(userIds.isEmpty()) userDatabase.delete(TABLE, null, null)
        else userDatabase.delete(TABLE, args, null)
    }

    override suspend fun getUserName(userId: Long): String {
        return userDatabase.query(TABLE,
            arrayOf("USERNAME"), "ID=?", arrayOf("$userId"),
            null, null, null).use {
                // Returns an empty string when no row has that ID.
                if(it.moveToFirst()) it.getString(it.getColumnIndex("USERNAME"))
                else ""
            }
    }

    override suspend fun save(users: List<User>): Int {
        var count = 0
        userDatabase.beginTransaction()
        // All writes share one transaction, so if a save throws, endTransaction runs without
        // setTransactionSuccessful and the whole batch is rolled back.
        try {
        for(user in users) {
            val i = save(user)
            if(i > -1L) count++
        }
        userDatabase.setTransactionSuccessful()
        } finally {
        userDatabase.endTransaction()
        }
        return count
    }

    private fun save(user: User): Long {
        val values = ContentValues().apply {
            put("ID", user.id)
            put("USERNAME", user.username)
            put("PROFILE_ID", user.profileId)
            put("IS_ACTIVE", user.isActive)
            put("IS_GROUP", user.isGroup)
            put("FIRSTNAME", user.firstName)
            put("LASTNAME", user.lastName)
            put("EMAIL", user.email)
            put("VERSION", user.version)
        }
        // replace overwrites any row with a conflicting key and returns -1 on failure, which the
        // batch save leaves out of its count.
        return userDatabase.replace(TABLE, null, values)
    }

    companion object {
        const val TABLE = "ZCUser"
    }
}
