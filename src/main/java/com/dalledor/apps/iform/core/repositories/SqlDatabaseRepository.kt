/*
 * Wipes all local form data. It clears a fixed list of tables and the company info table, deletes
 * and recreates the media folder, deletes the attachment files and clears the timer preferences.
 * The Boolean result reflects file deletions only.
 */
package com.dalledor.apps.iform.core.repositories

import android.content.Context
import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.EMApplication
import net.sqlcipher.database.SQLiteConstraintException
import java.io.File

internal class SqlDatabaseRepository : DatabaseRepository {

    /**
     * Children are removed before their directory, since File.delete cannot remove a non-empty
     * directory.
     */
    private fun deleteFiles(file: File): Boolean {
        var deleted = true
        if (file.isDirectory) {
            file.listFiles().forEach { child ->
                deleted = deleteFiles(child)
            }
        }
        return deleted && file.delete()
    }

    override suspend fun emptyDatabase(): Boolean {
        val tables = arrayOf(
            "ZCDataField",
            "ZCDataFieldBlob",
            "ZCRecordPostProcessing",
            "ZCDataRecord",
            "ZCElementDependency",
            "ZCOptions",
            "ZCOptionList",
            "ZCElement",
            "ZCPage",
            "ZCUser",
            "ZCUserPage",
            "ZCPageLabel",
            "ZCElementLabel",
            "ZCOptionsLabel",
            "ZCUserGroup",
            "ZCPageGroup",
            "ZCElementAttribute",
            "ZCPageAttribute"
        )
        val writeableDatabase = EMApplication.getWriteableDatabase()
        with(writeableDatabase) {
            for (table in tables) {
                try {
                    // A null where clause deletes every row; a constraint error leaves that table
                    // as it is and the loop moves on.
                    delete(table, null, null)
                } catch (ex: SQLiteConstraintException) {
                }
            }
        }
        EMApplication.getCompanyInfoWritableDatabase().delete("ZCCompanyInfo", null, null)

        var deleted = deleteFiles(EMApplication.getMediaFolder())
        // The media folder itself was deleted above, so it is recreated for later media writes.
        EMApplication.getMediaFolder().mkdirs()

        EMApplication.getAttachmentFolder().listFiles()?.let {
            if (it.isNotEmpty()) {
                it.forEach { file ->
                    if (!file.delete()) {
                        deleted = false
                    }
                }
            }
        }

        EMApplication.getInstance().applicationContext.getSharedPreferences(
            Constants.PREFERENCE_FILE_TIMERS, Context.MODE_PRIVATE
        ).edit().clear().apply()

        return deleted
    }
}
