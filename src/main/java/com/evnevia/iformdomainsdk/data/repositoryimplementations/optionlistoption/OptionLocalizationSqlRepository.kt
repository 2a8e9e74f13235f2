/*
 * Writes the localized labels for one option into ZCOptionsLabel inside a single transaction,
 * skipping empty labels.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlistoption

import android.content.ContentValues

import com.evnevia.iformdomainsdk.domain.repository.Localization
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.OptionLocalizationLocalRepository

import net.sqlcipher.database.SQLiteDatabase

internal class OptionLocalizationSqlRepository(private val userDatabase: SQLiteDatabase) :
    OptionLocalizationLocalRepository {

    /**
     * The triple holds the option list id first, the option id second and the localizations third.
     * The parameter is named it, so inside the loop it still means the triple, and each entry is
     * localization.
     */
    override suspend fun save(it: Triple<Long, Long, List<Localization>>) {
        userDatabase.beginTransaction()
        try {
        it.third.forEach { localization ->
            if (localization.label.isNotEmpty()) {
                val contentValues = ContentValues(4).apply {
                    put("OPTION_ID", it.second)
                    put("OPTION_LIST_ID", it.first)
                    put("LANG_CODE", localization.languageCode)
                    put("LABEL", localization.label)
                }
                // A row clashing on a unique key is overwritten, and any insert that throws rolls
                // back every label of this call.
                userDatabase.insertWithOnConflict(
                    TABLE,
                    null,
                    contentValues,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
        }
        userDatabase.setTransactionSuccessful()
        } finally {
        userDatabase.endTransaction()
        }
    }

    companion object {
        const val TABLE = "ZCOptionsLabel"
    }
}
