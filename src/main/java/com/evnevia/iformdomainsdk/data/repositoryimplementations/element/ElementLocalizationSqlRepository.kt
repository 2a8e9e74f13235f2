/*
 * Stores an element's localized labels in ZCElementLabel, one transaction per call, tagging each
 * row with the page id and element id from the triple's first two values plus the language code.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.element

import android.content.ContentValues
import com.evnevia.iformdomainsdk.domain.repository.Localization
import com.evnevia.iformdomainsdk.domain.repository.element.ElementLocalizationRepository
import net.sqlcipher.database.SQLiteDatabase

internal class ElementLocalizationSqlRepository(
    private val userDatabase: SQLiteDatabase
) : ElementLocalizationRepository {

    companion object {
        const val TABLE = "ZCElementLabel"
    }

    override suspend fun save(localizations: Triple<Long, Long, List<Localization>>) {
        userDatabase.beginTransaction()
        try {
        localizations.third.forEach {
            // Localizations with an empty label are skipped, so a list holding en with "Name" and
            // fr with "" yields one row.
            if (it.label.isNotEmpty()) {
                ContentValues(4).let { cv ->
                    cv.put("PAGE_ID", localizations.first)
                    cv.put("ELEMENT_ID", localizations.second)
                    cv.put("LANG_CODE", it.languageCode)
                    cv.put("LABEL", it.label)
                    userDatabase.insert(TABLE, null, cv)
                }
            }
        }
        // This marks success so that endTransaction commits; if an insert throws first, the
        // transaction ends uncommitted and no labels from this call remain.
        userDatabase.setTransactionSuccessful()
        } finally {
        userDatabase.endTransaction()
        }
    }
}
