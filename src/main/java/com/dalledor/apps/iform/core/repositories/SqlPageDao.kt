/*
 * Reads pages from the local ZCPage table into ZCPage objects, and marks a page after a failed API
 * response. getPage runs one query that joins the page's label for the current language, then
 * copies each column into a new ZCPage. getPageFromName finds the ID by name and then calls
 * getPage. Reads go through EMApplication.getDatabase, while the update goes through
 * getWriteableDatabase. A missing row is not an error: the caller gets a ZCPage holding only the
 * requested id, or -1 for a name lookup.
 */
package com.dalledor.apps.iform.core.repositories

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.data.ZCPage
import com.dalledor.apps.iform.core.util.Util
import java.util.Date

class SqlPageDao : PageDao {
    /**
     * Returns the IDs in whatever order SQLite yields them, since no ORDER BY is given; an empty
     * table gives an empty list.
     */
    override suspend fun getAllPageIds(): List<Long> {
        val db = EMApplication.getDatabase()
        val cursor = db.query(
            "ZCPage",
            arrayOf("ID"),
            null,
            null,
            null,
            null,
            null
        )
        val result = mutableListOf<Long>()
        // use closes the cursor even if a read inside the loop throws.
        cursor.use {
            while (cursor.moveToNext()) {
                result.add(cursor.getLong(cursor.getColumnIndex("ID")))
            }
        }
        return result
    }

    override suspend fun getPage(id: Long): ZCPage {
        val db = EMApplication.getDatabase()
        // The label in the current language wins over the page's own label
        val query = "SELECT ZCPage.*, ZCPageLabel.LABEL, ifnull(ZCPageLabel.LABEL, ZCPage.LABEL) AS LOCALIZED_LABEL " +
                "from ZCPage " +
                "LEFT join ZCPageLabel on ZCPage.ID = ZCPageLabel.PAGE_ID AND ZCPageLabel.LANG_CODE = ? " +
                "WHERE ZCPage.ID = ?"
        // The order matters: the first value binds LANG_CODE and the second binds ZCPage.ID,
        // matching the two placeholders in the query.
        val selectionArgs = arrayOf(Util.langWithRegionFiltered(), id.toString())
        val cursor = db.rawQuery(query, selectionArgs)
        // The page is built before the row is read, so a missing ID still returns a page with just
        // this id and no columns copied.
        val page = ZCPage(id)
        cursor.use {
            // Only the first row is read, so if the join yields several label rows for the same
            // language, the rest are ignored.
            if (cursor.moveToFirst()) {
                page.name = cursor.getString(cursor.getColumnIndex("NAME"))
                page.description = cursor.getString(cursor.getColumnIndex("DESCRIPTION"))
                page.version = cursor.getInt(cursor.getColumnIndex("VERSION"))
                // Dates are stored in seconds; a null column reads as 0, giving the epoch.
                page.createdDate = Date(cursor.getLong(cursor.getColumnIndex("CREATED_DATE")) * 1000)
                page.createdBy = cursor.getString(cursor.getColumnIndex("CREATED_BY"))
                page.modifiedDate = Date(cursor.getLong(cursor.getColumnIndex("MODIFIED_DATE")) * 1000)
                page.modifiedBy = cursor.getString(cursor.getColumnIndex("MODIFIED_BY"))
                page.setDisabled(cursor.getInt(cursor.getColumnIndex("IS_DISABLED")) == 1)

                page.setReferenceId1(cursor.getString(cursor.getColumnIndex("REFERENCE_ID_1")))
                page.setReferenceId2(cursor.getString(cursor.getColumnIndex("REFERENCE_ID_2")))
                page.setReferenceId3(cursor.getString(cursor.getColumnIndex("REFERENCE_ID_3")))
                page.setReferenceId4(cursor.getString(cursor.getColumnIndex("REFERENCE_ID_4")))
                page.setReferenceId5(cursor.getString(cursor.getColumnIndex("REFERENCE_ID_5")))

                page.setLocked(cursor.getInt(cursor.getColumnIndex("IS_LOCKED")) == 1)
                // A null ICON column or undecodable bytes leave icon as null.
                page.icon = createBitmap(cursor.getBlob(cursor.getColumnIndex("ICON")))
                page.setSortOrder(cursor.getInt(cursor.getColumnIndex("SORT_ORDER")))
                page.label = cursor.getString(cursor.getColumnIndex("LOCALIZED_LABEL"))
                page.setSub(cursor.getInt(cursor.getColumnIndex("IS_SUB")) == 1)
                page.setLastRecordDate(Date(cursor.getLong(cursor.getColumnIndex("LAST_RECORD_DATE")) * 1000))
                page.setLookup(cursor.getInt(cursor.getColumnIndex("IS_LOOKUP")) == 1)
                page.pageJavascript = cursor.getString(cursor.getColumnIndex("PAGE_JAVASCRIPT"))
                page.setLabelIconsUrl(cursor.getString(cursor.getColumnIndex("LABEL_ICONS_URL")))
                // The raw STRUCTURE_STATUS integer is stored as is; updateForFailedApiResponse
                // writes -2 into this same column.
                page.mStructureStatus = cursor.getInt(cursor.getColumnIndex("STRUCTURE_STATUS"))
            }
        }
        return page
    }

    override suspend fun getPageFromName(name: String): ZCPage {
        // Stays at ID -1 when no page has this name, so a missing name never throws.
        var page: ZCPage = ZCPage(-1)
        val db = EMApplication.getDatabase()
        val selectionArgs = arrayOf(name)
        val cursor =
            db.query("ZCPage", arrayOf("ID"), "NAME=?", selectionArgs, null, null, null)
        cursor.use {
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndex("ID"))
                // getPage runs its own query and cursor while this cursor is still open inside
                // use.
                page = getPage(id)
            }
        }
        return page
    }

    /**
     * Sets VERSION to 0 and STRUCTURE_STATUS to -2 for the given ID; if no row has that ID, the
     * update changes nothing and raises no error.
     */
    override suspend fun updateForFailedApiResponse(id: Long) {
        val db = EMApplication.getWriteableDatabase()
        val contentValues = ContentValues()
        contentValues.put("VERSION", 0)
        contentValues.put("STRUCTURE_STATUS", -2)
        db.update("ZCPage", contentValues, "ID=?", arrayOf(id.toString()))
    }

    /**
     * Decodes the whole array from offset 0; it returns null for a null blob and also when
     * BitmapFactory cannot decode the bytes.
     */
    fun createBitmap(bytes: ByteArray?): Bitmap? =
        if (bytes != null) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
}
