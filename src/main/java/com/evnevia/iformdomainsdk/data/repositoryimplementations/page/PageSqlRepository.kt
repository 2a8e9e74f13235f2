/*
 * Keeps page records in table ZCPage of the user's SQLCipher database and removes pages along with
 * their rows in related tables. Pages from the server are upserted by row, after which icons,
 * single attributes or caller-chosen columns can be updated per page.
 * initializeAllPageStructureStatus resets STRUCTURE_STATUS for every page. deletePagesNotAssigned
 * drops pages whose ids are not in a given list, together with their elements.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.page

import android.content.ContentValues
import com.evnevia.iformdomainsdk.data.TimeFormatter
import com.evnevia.iformdomainsdk.domain.repository.page.Page
import com.evnevia.iformdomainsdk.domain.repository.page.PageLocalRepository
import net.sqlcipher.database.SQLiteDatabase

class PageSqlRepository(private val userDatabase: SQLiteDatabase) : PageLocalRepository {

    /**
     * Every page is written inside one transaction, so a throw on any page rolls back the batch.
     * The returned count is the number of pages passed in, not the number of rows changed.
     */
    override suspend fun save(params: List<Page>): Int {
        userDatabase.beginTransaction()
        try {
            params.forEach { save(it) }
            userDatabase.setTransactionSuccessful()
        } finally {
            userDatabase.endTransaction()
        }
        return params.size
    }

    /**
     * When the insert conflicts with an existing row, CONFLICT_REPLACE deletes that row and
     * inserts this one. Columns not set here, such as ICON, therefore do not carry over. The
     * returned row id is ignored by the caller.
     */
    private fun save(page: Page): Long {
        val contentValues = ContentValues()
        contentValues.put("ID", page.id)
        contentValues.put("NAME", page.name)
        contentValues.put("DESCRIPTION", page.description)
        contentValues.put("VERSION", page.version)
        // Server date strings become Unix seconds as a Double: a parsed time of 1500 ms is stored
        // as 1.5.
        contentValues.put("CREATED_DATE", TimeFormatter.parseServerDateString(page.createdDate).time / 1000.0)
        contentValues.put("CREATED_BY", page.createdBy)
        contentValues.put("MODIFIED_DATE", TimeFormatter.parseServerDateString(page.modifiedDate).time / 1000.0)
        contentValues.put("MODIFIED_BY", page.modifiedBy)
        contentValues.put("IS_DISABLED", page.isDisabled)
        contentValues.put("REFERENCE_ID_1", page.referenceId1)
        contentValues.put("REFERENCE_ID_2", page.referenceId2)
        contentValues.put("REFERENCE_ID_3", page.referenceId3)
        contentValues.put("REFERENCE_ID_4", page.referenceId4)
        contentValues.put("REFERENCE_ID_5", page.referenceId5)
        contentValues.put("SORT_ORDER", page.sortOrder)
        contentValues.put("LABEL", page.label)
        contentValues.put("IS_SUB", page.isSub)
        contentValues.put("IS_LOOKUP", page.isLookup)
        contentValues.put("PAGE_JAVASCRIPT", page.pageJavascript)
        contentValues.put("LABEL_ICONS_URL", page.labelIconsPrefix)
        contentValues.put("STRUCTURE_STATUS", page.structureStatus)

        return userDatabase.insertWithOnConflict(TABLE, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override suspend fun saveIconBlob(pageId: Long, blob: ByteArray) {
        // Updates only ICON; if no page has this id, no row changes.
        userDatabase.update(TABLE, ContentValues(1).apply { put("ICON", blob) }, "ID=?", arrayOf(pageId.toString()))
    }

    override suspend fun updatePage(pageId: Long, contentValues: ContentValues) {
        userDatabase.update(TABLE, contentValues, "ID=?", arrayOf(pageId.toString()))
    }

    /**
     * attribute is used as the column name. The result is "" when no page matches or the column
     * holds NULL.
     */
    override suspend fun getAttribute(pageId: Long, attribute: String): String {
        with(userDatabase.query(TABLE, arrayOf(attribute), "ID=?", arrayOf(pageId.toString()),
            null, null, null)) {

            use {
                if (moveToFirst()) {
                    return getString(getColumnIndex(attribute)) ?: ""
                }
            }
            return ""
        }
    }

    override suspend fun initializeAllPageStructureStatus() {
        userDatabase.execSQL("UPDATE $TABLE SET STRUCTURE_STATUS = 0")
    }

    /**
     * Ids are read ordered by SORT_ORDER, and each id missing from assignedPageIds is deleted one
     * page at a time.
     */
    override suspend fun deletePagesNotAssigned(assignedPageIds: List<Long>) {
        getAllPageIds().forEach { if (!assignedPageIds.contains(it)) deletePage(it) }
    }

    private fun getAllPageIds(): List<Long> {
        val allPageIds = ArrayList<Long>()
        with(userDatabase.query(TABLE, arrayOf("ID"), null, null, null, null,
            "SORT_ORDER")) {

            use {
                while (moveToNext()) {
                    allPageIds.add(getLong(getColumnIndex("ID")))
                }
            }
        }
        return allPageIds
    }

    /**
     * Dependencies are deleted first because their subquery finds element ids through the page's
     * ZCElement rows. Those rows are deleted next, and the page row last.
     */
    private fun deletePage(pageId: Long) {
        userDatabase.delete("ZCElementDependency", "PARENT_ELEMENT_ID in " +
                "(SELECT ID FROM ZCElement where PAGE_ID=?)", arrayOf(pageId.toString()))

        userDatabase.delete("ZCElement", "PAGE_ID=?", arrayOf(pageId.toString()))
        userDatabase.delete(TABLE, "ID=?", arrayOf(pageId.toString()))
    }

    /**
     * Clears label, attribute, element label, element and element attribute rows for each page in
     * one transaction, leaving the ZCPage rows themselves in place.
     */
    override suspend fun deletePageDependencies(pages: List<Page>) {
        userDatabase.beginTransaction()
        try {
        pages.forEach { page ->
            userDatabase.execSQL("DELETE FROM ZCPageLabel WHERE PAGE_ID=?", arrayOf(page.id.toString()))
            userDatabase.execSQL("DELETE FROM ZCPageAttribute WHERE PAGE_ID=?", arrayOf(page.id.toString()))
            userDatabase.execSQL("DELETE FROM ZCElementLabel WHERE PAGE_ID=?", arrayOf(page.id.toString()))
            userDatabase.execSQL("DELETE FROM ZCElement WHERE PAGE_ID=?", arrayOf(page.id.toString()))
            userDatabase.execSQL("DELETE FROM ZCElementAttribute WHERE PAGE_ID=?", arrayOf(page.id.toString()))
        }
        userDatabase.setTransactionSuccessful()
        } finally {
        userDatabase.endTransaction()
        }
    }

    companion object {
        const val TABLE = "ZCPage"
    }
}
