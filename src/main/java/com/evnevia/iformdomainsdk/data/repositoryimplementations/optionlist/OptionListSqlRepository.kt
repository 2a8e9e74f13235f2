/*
 * Stores option lists in the local ZCOptionList table. The public save opens one transaction and
 * calls the private per-row save for each list, so a batch is written completely or not at all.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlist

import android.content.ContentValues

import com.evnevia.iformdomainsdk.data.TimeFormatter
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionList
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionListLocalRepository

import net.sqlcipher.database.SQLiteDatabase

internal class OptionListSqlRepository(private val userDatabase: SQLiteDatabase) :
    OptionListLocalRepository {
    /**
     * If any insert throws, setTransactionSuccessful is skipped and endTransaction in finally
     * rolls back the whole batch; an empty list commits nothing.
     */
    override suspend fun save(list: List<OptionList>) {
        userDatabase.beginTransaction()
        try {
            list.forEach {
                save(it)
            }
            userDatabase.setTransactionSuccessful()
        } finally {
            userDatabase.endTransaction()
        }

    }

    private fun save(optionList: OptionList) {
        val contentValues = ContentValues().apply {
            put("OPTION_LIST_ID", optionList.id)
            put("NAME", optionList.name)
            put("VERSION", optionList.version)
            // Server date strings are parsed, and their time is divided by 1000 with integer
            // division, so 1700000000999 is stored as 1700000000.
            put("CREATED_DATE", TimeFormatter.parseServerDateString(optionList.createdDate).time / 1000)
            put("CREATED_BY", optionList.createdBy)
            put("MODIFIED_DATE", TimeFormatter.parseServerDateString(optionList.modifiedDate).time / 1000)
            put("MODIFIED_BY", optionList.modifiedBy)
            // Every list saved here is marked downloadable.
            put("IS_DOWNLOADABLE", 1)
            put("REFERENCE_ID", optionList.referenceId)
            put("OPTION_ICONS_URL", optionList.optionIcons)
            put("STRUCTURE_STATUS", optionList.structureStatus)
        }
        // A row that clashes on a unique key is replaced instead of failing the batch.
        userDatabase.insertWithOnConflict(
            TABLE,
            null,
            contentValues,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    companion object {
        const val TABLE = "ZCOptionList"
    }
}
