/*
 * Stores dynamic attribute rows in ZCElementAttribute, one insert per triple of page id, element
 * id and attribute text, with the whole list written in a single transaction.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.element

import android.content.ContentValues
import com.evnevia.iformdomainsdk.domain.repository.element.ElementDynamicAttributeRepository
import net.sqlcipher.database.SQLiteDatabase

internal class ElementDynamicAttributeSqlRepository(
    private val userDatabase: SQLiteDatabase
) : ElementDynamicAttributeRepository {

    companion object {
        const val TABLE = "ZCElementAttribute"
    }

    override suspend fun save(dynamicAttributes: List<Triple<Long, Long, String>>) {
        userDatabase.beginTransaction()
        try {
        dynamicAttributes.forEach {
            ContentValues(3).let { cv ->
                cv.put("PAGE_ID", it.first)
                cv.put("ELEMENT_ID", it.second)
                cv.put("ATTRIBUTES", it.third)
                userDatabase.insert(TABLE, null, cv)
            }
        }
        // This line is reached only when every insert ran without throwing; if one throws,
        // endTransaction rolls back all rows from this call. An empty list commits an empty
        // transaction.
        userDatabase.setTransactionSuccessful()
        } finally {
        userDatabase.endTransaction()
        }
    }
}
