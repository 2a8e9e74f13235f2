/*
 * Keeps the ZCUserPage table of user-page rows in a SQLCipher database: save inserts a batch in
 * one transaction and counts the new rows, and deleteUserPagesNotAssigned removes rows whose ID is
 * not in a given keep-list.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.userpage

import android.content.ContentValues

import com.evnevia.iformdomainsdk.domain.repository.userheader.UserPageDetail
import com.evnevia.iformdomainsdk.domain.repository.userpage.UserPageLocalRepository

import net.sqlcipher.database.SQLiteDatabase

class UserPageSqlRepository (private val userDatabase: SQLiteDatabase): UserPageLocalRepository {

    companion object {
        const val TABLE = "ZCUserPage"
    }

    override suspend fun deleteUserPagesNotAssigned(userPageIds: List<Long>) {
        // An empty keep-list removes every row.
        if (userPageIds.isEmpty()) {
            userDatabase.delete(TABLE, null, null)
        } else {
            // joinToString separates with a comma and a space, so IDs [3, 7] give the clause ID
            // NOT IN ( 3, 7 ).
            val ids = userPageIds.joinToString()
            userDatabase.delete(TABLE, "ID NOT IN ( $ids )", null)
        }
    }

    override suspend fun save(userPages: List<UserPageDetail>): Int {
        var userPagesUpdated = 0
        userDatabase.beginTransaction()
        try {
        val values = ContentValues()
        val list = userPages
        for (userPage in list) {
            values.clear()
            values.put("ID", userPage.id)
            values.put("USERID", userPage.userId)
            values.put("PAGEID", userPage.pageId)
            values.put("IS_COLLECT", userPage.isCollect)
            values.put("IS_VIEW", userPage.isView)
            values.put("IS_CREATE_TICKET", userPage.isCreateTicket)
            values.put("IS_SERVICE_TICKET", userPage.isServiceTicket)
            // CONFLICT_IGNORE leaves an existing row with the same key unchanged and returns -1,
            // so only newly inserted rows add to the count.
            if (userDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE) > -1) {
                userPagesUpdated += 1
            }
        }
        userDatabase.setTransactionSuccessful()
        } finally {
        // Runs on success or failure, and the batch commits only if setTransactionSuccessful was
        // reached; otherwise every insert in it is rolled back.
        userDatabase.endTransaction()
        }
        return userPagesUpdated
    }
}
