/*
 * Stores element dependencies, each a pair of parent and notified element IDs, in the
 * ZCElementDependency table of the encrypted user database, and can clear a page's dependencies
 * before a fresh set is saved.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.elementdependency

import android.content.ContentValues

import com.evnevia.iformdomainsdk.domain.repository.elementdependency.ElementDependency
import com.evnevia.iformdomainsdk.domain.repository.elementdependency.ElementDependencyLocalRepository

import net.sqlcipher.database.SQLiteDatabase

class ElementDependencySqlRepository(private val userDatabase: SQLiteDatabase) : ElementDependencyLocalRepository {

    companion object {
        const val TABLE = "ZCElementDependency"
    }


    override suspend fun deleteExistingDependenciesForPage(pageId: Long) {

        // Removes every dependency whose parent element belongs to the given page
        val query =
            "DELETE from $TABLE where PARENT_ELEMENT_ID in (select ZCElementDependency.PARENT_ELEMENT_ID from ZCElement, $TABLE where ZCElement.ID = PARENT_ELEMENT_ID and ZCElement.PAGE_ID=?)"

        // The page ID is bound as text to the single placeholder in the subquery.
        userDatabase.execSQL(query, arrayOf(pageId.toString()))
    }

    override suspend fun save(elementDependency: List<ElementDependency>) {

        // All inserts share one transaction, so a failed batch leaves none of its rows committed.
        userDatabase.beginTransaction();
        try {
        for (element in elementDependency) {
            userDatabase.insert(TABLE, null, ContentValues(2).apply {
                put("PARENT_ELEMENT_ID", element.parentElementId)
                put("NOTIFY_ELEMENT_ID", element.notifyElementId)
            })
        }
        // If an insert throws before this line, the transaction is ended without being marked
        // successful.
        userDatabase.setTransactionSuccessful()
        } finally {
        // Running this in finally closes the transaction even when an insert throws.
        userDatabase.endTransaction()
        }

    }
}
