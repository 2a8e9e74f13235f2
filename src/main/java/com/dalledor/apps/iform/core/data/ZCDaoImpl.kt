/*
 * Reads form metadata and saved form data from the SQLCipher database returned by
 * EMApplication.getDatabase(). The lookup methods return ids, or light objects built from a
 * primary key alone. The load methods then fill such an object by passing a full-row cursor to its
 * processData, and they skip any object already flagged as loaded. Single-id lookups return 0 when
 * no row matches, and list lookups return an empty collection. Every lookup closes its own cursor
 * in a finally block, but cursors passed to processData are not closed here.
 */
package com.dalledor.apps.iform.core.data

import android.database.Cursor

import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.util.Util

class ZCDaoImpl : ZCDao{
    private val ZCELEMENT = "ZCElement"
    private val ZCDATAFIELD = "ZCDataField"
    private val ZCDATARECORD = "ZCDataRecord"
    /**
     * Table names used with db.query; the rawQuery calls name their tables inline.
     */
    private val ZCUSERGROUP = "ZCUserGroup";

    override fun getAllGroupsForUserId(userId: Long): List<Long> {
        var cursor: Cursor? = null
        val groups: MutableList<Long> = ArrayList()
        try {
            val db = EMApplication.getDatabase()
            val aFields = arrayOf("GROUP_ID")
            val aWhereValues = arrayOf(userId.toString())
            // Each row is one group membership, so a user who belongs to no group yields an empty
            // list.
            cursor = db.query(ZCUSERGROUP, aFields, "USER_ID=?", aWhereValues, null, null, null)
            while (cursor.moveToNext()) {
                // The column is found by name here; the other lookups select a single column and
                // read index 0.
                groups.add(cursor.getLong(cursor.getColumnIndex("GROUP_ID")))
            }
        } finally {
            if (cursor != null)
                cursor.close()
        }

        return groups
    }

    /**
     * Returns the first matching row if several fields share the record and element, or null if
     * none match. The result holds only its id until loadDataField fills it.
     */
    override fun getDataFieldForRecord(lRecordID: Long, element_id: Long): ZCDataField? {
        var cursor: Cursor? = null
        var nRet: ZCDataField? = null
        try {
            val db = EMApplication.getDatabase()
            val aFields = arrayOf("ID")
            val aWhereValues = arrayOf(lRecordID.toString(), element_id.toString())
            cursor = db.query(ZCDATAFIELD, aFields, "RECORD_ID=? AND ELEMENT_ID=?", aWhereValues, null, null, null)
            if (cursor.moveToFirst()) {
                nRet = ZCDataField(cursor.getLong(0))
            }
        } finally {
            if (cursor != null)
                cursor.close()
        }
        return nRet
    }

    override fun getDataFieldsForRecord(lRecordID: Long): Array<ZCDataField> {
        val nRet = ArrayList<ZCDataField>()
        var cursor: Cursor? = null
        try {
            val db = EMApplication.getDatabase()
            val aFields = arrayOf("ID")
            val aWhereValues = arrayOf(lRecordID.toString())
            // There is no ORDER BY, so the fields come back in whatever order SQLite returns them.
            cursor = db.query(ZCDATAFIELD, aFields, "RECORD_ID=?", aWhereValues, null, null, null)
            while (cursor.moveToNext()) {
                nRet.add(ZCDataField(cursor.getLong(0)))
            }
        } finally {
            if (cursor != null)
                cursor.close()
        }
        return nRet.toTypedArray()
    }

    override fun getElementForPageByDataType(lPageID: Long, iDataType: Int): Array<ZCElement> {
        val db = EMApplication.getDatabase()
        // An IS_DISABLED value of NULL counts as enabled, because NULL<>1 alone is not true and
        // would drop those rows. The cast sorts SORT_ORDER numerically, so "10" comes after "9"
        // rather than between "1" and "2" as it would in a text sort.
        val cursor = db.rawQuery("SELECT ID FROM ZCElement WHERE (IS_DISABLED IS NULL OR IS_DISABLED<>1) AND PAGE_ID=? AND DATA_TYPE=? ORDER BY CAST(SORT_ORDER as INTEGER)",
                arrayOf(lPageID.toString(), iDataType.toString()))
        try {
            val arr = ArrayList<ZCElement>()
            var i = 0
            while (cursor.moveToNext()) {
                val element = ZCElement(cursor.getLong(0))
                // The index is the element's position in this filtered and sorted result, starting
                // at 0. For example, three matches with SORT_ORDER values 5, 20 and 100 get 0, 1
                // and 2.
                element.setInternalIndex(i)
                i++
                arr.add(element)
            }

            return arr.toTypedArray()
        } finally {
            if (cursor != null)
                cursor.close()
        }
    }

    override fun getPageIdFromPageName(pageName: String): Long {
        // Typed as net.sqlcipher.Cursor, which is what rawQuery on this database returns.
        var aCursor: net.sqlcipher.Cursor? = null
        try {
            val db = EMApplication.getDatabase()
            aCursor = db.rawQuery("SELECT ID FROM ZCPage where NAME=?", arrayOf(pageName))
            if (aCursor.moveToFirst())
                return aCursor.getLong(0)
            // 0 stands for "no page with that name".
            return 0
        } finally {
            if (aCursor != null)
                aCursor.close()
        }
    }

    override fun getRecordIdWithServerId(lServerID: Long, lPageID: Long): Long {
        val db = EMApplication.getDatabase()
        // The match needs both the page and the server id, so the same server id under another
        // page is not found.
        val cursor = db.rawQuery("SELECT ID FROM ZCDataRecord WHERE PAGE_ID=? AND SERVER_ID=?", arrayOf(lPageID.toString(), lServerID.toString()))
        try {
            if (!cursor.moveToFirst())
                return 0
            return cursor.getLong(0)
        } finally {
            if (cursor != null)
                cursor.close()
        }
    }

    override fun getUserIdByUserName(username: String): Long {
        var cursor: net.sqlcipher.Cursor? = null
        try {
            val db = EMApplication.getDatabase()
            // COLLATE NOCASE makes the match ignore ASCII case, so "Admin" finds a row stored as
            // "admin".
            cursor = db.rawQuery("SELECT ID FROM ZCUser WHERE USERNAME=? COLLATE NOCASE", arrayOf(username))

            if (cursor.moveToFirst())
                return cursor.getLong(0)
            return 0
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            if (cursor != null)
                cursor.close()
        }
        return 0
    }

    override fun loadDataField(dataField: ZCDataField): ZCDataField {
        // An already loaded field is returned as it is, with no query.
        if (dataField.isLoaded) return dataField

        val db = EMApplication.getDatabase()
        // processData receives the cursor over these seven columns for the single row with this
        // ID; the cursor is not closed here.
        dataField.processData(db.query(ZCDATAFIELD, arrayOf("ID", "PAGE_ID", "ELEMENT_ID", "RECORD_ID", "FIELD_TYPE", "VALUE_TXT", "VALUE_NUM"), "ID=?", arrayOf(dataField.getPrimaryKey().toString()), null, null, null))
        return dataField
    }

    override fun loadDataRecord(dataRecord: ZCDataRecord): ZCDataRecord {
        // An already loaded record is returned as it is, with no query.
        if (dataRecord.isLoaded) return dataRecord

        val db = EMApplication.getDatabase()
        dataRecord.processData(db.query(ZCDATARECORD, arrayOf("ID", "PAGE_ID", "CREATED_DATE", "MODIFIED_DATE", "NAME", "UPLOADSTATUS", "IS_DRAFT", "CREATED_LOCATION", "MODIFIED_LOCATION", "PARENT_ID", "PARENT_SERVER_ID", "PARENT_ELEMENT_ID", "SERVER_ID", "IS_FROM_SERVER", "IS_LOOKUP", "JAVASCRIPT_STATE")
                , "ID=?", arrayOf(dataRecord.getPrimaryKey().toString()), null, null, null))
        return dataRecord
    }

    override fun loadElement(element: ZCElement): ZCElement {
        if (element.loaded) return element

        // The language code with region, from Util, is bound to both label joins below.
        val lang = Util.langWithRegionFiltered()
        val db = EMApplication.getDatabase()
        // The label falls back in order: the el row, then the el2 row, then the element's own
        // LABEL. With no ZCElementLabel row for the language, the left joins give nulls and
        // e.LABEL is used.
        val aDbCursor2 = db.rawQuery(
                //Localized label
                "SELECT e.ID, e.PAGE_ID, e.NAME, e.DESCRIPTION, e.VERSION, e.CREATED_DATE, e.CREATED_BY, e.MODIFIED_DATE, e.MODIFIED_BY, e.COLUMN_NAME, e.DATA_TYPE, e.DATA_SIZE, e.WIDGET_TYPE, ifnull(el.LABEL, ifnull(el2.LABEL, e.LABEL)) AS LABEL, e.UNIT_OF_MEASUREMENT, e.SORT_ORDER, e.OPTION_LIST_ID, e.DEFAULT_VALUE, e.LOW_VALUE, e.HIGH_VALUE, e.IS_NOTABLE, e.IS_REQUIRED, e.IS_CONDITIONAL, e.CONDITIONAL_ELEMENT_ID, e.CONDITION_VALUE, e.IS_SERVER_VALIDATE, e.CLIENT_VALIDATION, e.IS_DISABLED, e.REFERENCE_ID_1, e.REFERENCE_ID_2, e.REFERENCE_ID_3, e.REFERENCE_ID_4, e.REFERENCE_ID_5, e.DYNAMIC_VALUE, e.ATTACHMENT_LINK, e.IS_READONLY, e.VALIDATION_MESSAGE, e.SMART_TBL_SEARCH, e.SMART_TBL_SEARCH_COL, e.LABEL_ICON, e.KEYBOARD_TYPE, e.DYNAMIC_LABEL FROM ZCElement AS e" +
                        " left join ZCElementLabel AS el on e.PAGE_ID = el.PAGE_ID AND e.ID = el.ELEMENT_ID AND el.LANG_CODE=?" +
                        " left join ZCElementLabel AS el2 on e.PAGE_ID = el2.PAGE_ID AND e.ID = el2.ELEMENT_ID AND el2.LANG_CODE=?" +
                        " WHERE e.ID=?", arrayOf(lang, lang, element.getPrimaryKey().toString()))
        // IS_ENCRYPT and IS_HIDE_TYPING come from a second query, and processData receives both
        // cursors together.
        element.processData(aDbCursor2, db.query(ZCELEMENT, arrayOf("IS_ENCRYPT", "IS_HIDE_TYPING")
                , "ID=?", arrayOf(element.getPrimaryKey().toString()), null, null, null))
        return element
    }
}
