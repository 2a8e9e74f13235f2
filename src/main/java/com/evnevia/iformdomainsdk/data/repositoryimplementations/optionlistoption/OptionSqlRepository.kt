/*
 * Stores the options of option lists in the local ZCOptions table and answers lookups on it. save
 * replaces all options of one list in a transaction: deleteExisting first removes that list's
 * options and its ZCOptionsLabel rows, then each option is inserted. Because labels are deleted
 * here, OptionLocalizationSqlRepository.save for a list must run after this save, or its labels
 * are lost. saveOptionIcon needs the option row to exist already.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlistoption

import android.content.ContentValues
import android.database.Cursor

import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.Option
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.OptionLocalRepository

import net.sqlcipher.database.SQLiteDatabase

internal class OptionSqlRepository(private val userDatabase: SQLiteDatabase) : OptionLocalRepository {

    /**
     * Runs inside the caller's transaction, so a failed save restores both the old options and
     * their labels.
     */
    private fun deleteExisting(optionListId: Long) {
        userDatabase.execSQL(
            "Delete from " + OptionSqlRepository.TABLE + " where OPTION_LIST_ID=?",
            arrayOf(optionListId.toString())
        )
        userDatabase.delete(
            OptionLocalizationSqlRepository.TABLE, "OPTION_LIST_ID=?", arrayOf(
                optionListId.toString()
            )
        )
    }

    /**
     * Maps each KEY_VALUE of the list to its SORT_ORDER. If a key appears twice, the later row
     * read wins, and a list with no rows gives an empty map.
     */
    override suspend fun getKeySortOrderMap(optionListId: Long): Map<String, Int?> {
        val cursor: Cursor = userDatabase.query(
            TABLE,
            arrayOf("KEY_VALUE", "SORT_ORDER"),
            "OPTION_LIST_ID=?",
            arrayOf(optionListId.toString()),
            null,
            null,
            null
        )
        val map: MutableMap<String, Int?> = mutableMapOf()
        cursor.use {
            while (it.moveToNext()) {
                val keyIndex = it.getColumnIndex("KEY_VALUE")
                val orderIndex = it.getColumnIndex("SORT_ORDER")
                val key: String = it.getString(keyIndex)
                val sortOrder = it.getInt(orderIndex)
                map.put(key, sortOrder)
            }
        }
        return map
    }

    /**
     * The second argument is matched against ZCElement.ID, and the key must match in a list
     * referenced by that element. The result is true only when exactly one row matches, so zero or
     * several matches both give false.
     */
    override suspend fun isValidOption(key: String, optionListId: Long): Boolean {
        val args = arrayOf(key, optionListId.toString())
        val query =
            "select $TABLE.OPTION_ID from $TABLE where $TABLE.KEY_VALUE=? and $TABLE.OPTION_LIST_ID in (select ZCElement.OPTION_LIST_ID from ZCElement where ZCElement.ID" +
                "=?)"
        val cursor = userDatabase.rawQuery(query, args)
        return cursor.use {
            it.count == 1 && it.moveToFirst()
        }
    }

    /**
     * Updates the ICON of an existing row only; if no option has this id, no row changes and
     * nothing is inserted.
     */
    override suspend fun saveOptionIcon(optionId: Long, icon: ByteArray) {
        val contentValues = ContentValues(1).apply {
            put("ICON", icon)
        }
        userDatabase.update(
            TABLE, contentValues, "OPTION_ID=?",
            arrayOf(optionId.toString())
        )

    }

    override suspend fun save(pair: Pair<Long, List<Option>>) {
        userDatabase.beginTransaction()
        try {
        deleteExisting(pair.first)
        pair.second.forEach { save(pair.first, it) }
        userDatabase.setTransactionSuccessful()
        } finally {
        userDatabase.endTransaction()
        }
    }

    private fun save(optionListId: Long, option: Option) {
        val contentValues = ContentValues().apply {
            put("OPTION_ID", option.id)
            put("OPTION_LIST_ID", optionListId)
            put("KEY_VALUE", option.key)
            put("LABEL", option.label)
            put("SORT_ORDER", option.sortOrder)
            put("CONDITION_VALUE", option.conditionValue)
            put("JUMP_OPTION_LIST_ID", option.jumpOptionListId)
            put("JUMP_OPTION_LIST_INDEX", option.jumpOptionListIndex)
        }

        userDatabase.insertWithOnConflict(
            TABLE,
            null,
            contentValues,
            SQLiteDatabase.CONFLICT_REPLACE
        )

    }

    companion object {
        const val TABLE = "ZCOptions"
    }
}
