/*
 * Reads and writes the dynamic attributes of pages in table ZCPageAttribute, where each row pairs
 * a PAGE_ID with a JSON array string. save stores the strings as given, and get turns the JSON
 * back into DynamicAttribute objects with Gson.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.page

import android.content.ContentValues
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute
import com.evnevia.iformdomainsdk.domain.repository.page.PageDynamicAttributeRepository
import net.sqlcipher.database.SQLiteDatabase

class PageDynamicAttributeSqlRepository(private val userDatabase: SQLiteDatabase) : PageDynamicAttributeRepository {

    companion object {
        const val TABLE = "ZCPageAttribute"
    }

    override suspend fun get(pageId: Long): List<DynamicAttribute> {
        val attributes = ArrayList<DynamicAttribute>()
        with(userDatabase.query(TABLE, arrayOf("ATTRIBUTES"), "PAGE_ID=?",
            arrayOf(pageId.toString()), null, null, null)) {
            use {
                // Only the first matching row is read; with no row the result stays an empty list.
                if (it.moveToFirst()) {
                    // The TypeToken keeps the generic element type, so Gson builds
                    // DynamicAttribute items rather than maps.
                    val type = object : TypeToken<List<DynamicAttribute>>() {}.type
                    val dynamicAttributes = Gson().fromJson(
                        it.getString(it.getColumnIndex("ATTRIBUTES")),
                        type
                    ) as List<DynamicAttribute>
                    attributes.addAll(dynamicAttributes)
                }
            }
        }
        return attributes
    }

    /**
     * All pairs are inserted in one transaction: if any insert throws, endTransaction runs without
     * setTransactionSuccessful and every row from this call is rolled back. Rows are inserted, not
     * replaced.
     */
    override suspend fun save(params: List<Pair<Long, String>>) {
        userDatabase.beginTransaction()
        try {
        params.forEach {
            userDatabase.insert(TABLE, null, ContentValues(2).apply {
                put("PAGE_ID", it.first)
                put("ATTRIBUTES", it.second)
            })
        }
        userDatabase.setTransactionSuccessful()
        } finally {
        userDatabase.endTransaction()
        }
    }
}
