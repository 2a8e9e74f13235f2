/*
 * Stores translated page labels in table ZCPageLabel as one row per page and language code,
 * written in a single transaction.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.page

import android.content.ContentValues
import com.evnevia.iformdomainsdk.domain.repository.Localization
import com.evnevia.iformdomainsdk.domain.repository.page.PageLocalizationRepository
import net.sqlcipher.database.SQLiteDatabase

class PageLocalizationSqlRepository(private val userDatabase: SQLiteDatabase) : PageLocalizationRepository {

    companion object {
        const val TABLE = "ZCPageLabel"
    }

    override suspend fun save(params: Pair<Long, List<Localization>>) {
        userDatabase.beginTransaction()
        try {
        params.second.forEach {
            // Localizations with an empty label are skipped, so a page whose labels are all empty
            // gets no rows.
            if (it.label.isNotEmpty()) {
                userDatabase.insert(TABLE, null, ContentValues(3).apply {
                    put("PAGE_ID", params.first)
                    put("LANG_CODE", it.languageCode)
                    put("LABEL", it.label)
                })
            }
        }
        // Reached only when no insert threw; otherwise endTransaction rolls back the whole batch.
        userDatabase.setTransactionSuccessful()
        } finally {
        userDatabase.endTransaction()
        }
    }
}
