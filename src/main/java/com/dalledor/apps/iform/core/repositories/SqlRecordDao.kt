/*
 * Loads one data record from the ZCDataRecord table by its local ID, reading a fixed set of
 * columns and copying each into a new ZCDataRecord. If no row has that ID, the returned record
 * holds only the ID and the empty name passed to its constructor. Integer flag columns become true
 * only when their value is exactly 1, so 0, 2 or null all read as false.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.data.ZCDataRecord
import com.dalledor.apps.iform.core.data.ZCLocation
import java.util.Date

class SqlRecordDao : RecordDao {
    override suspend fun getRecord(id: Long): ZCDataRecord {
        val db = EMApplication.getDatabase()
        // Every column read below must appear in this projection, because getColumnIndex returns
        // -1 for a column that was not selected.
        val projection = arrayOf(
                "ID",
                "PAGE_ID",
                "CREATED_DATE",
                "MODIFIED_DATE",
                "NAME",
                "UPLOADSTATUS",
                "IS_DRAFT",
                "CREATED_LOCATION",
                "MODIFIED_LOCATION",
                "PARENT_ID",
                "PARENT_SERVER_ID",
                "PARENT_ELEMENT_ID",
                "SERVER_ID",
                "IS_FROM_SERVER",
                "IS_LOOKUP",
                "JAVASCRIPT_STATE"
        )
        val cursor = db.query("ZCDataRecord", projection, "ID=?", arrayOf(id.toString()), null, null, null)

        val record = ZCDataRecord(id, "")
        cursor.use {
            if (cursor.moveToFirst()) {
                record.pageId = cursor.getLong(cursor.getColumnIndex("PAGE_ID"))
                // Dates are stored in seconds
                record.createdDate = Date(cursor.getLong(cursor.getColumnIndex("CREATED_DATE")) * 1000)
                record.modifiedDate = Date(cursor.getLong(cursor.getColumnIndex("MODIFIED_DATE")) * 1000)
                record.name = cursor.getString(cursor.getColumnIndex("NAME"))
                record.uploadStatus = cursor.getInt(cursor.getColumnIndex("UPLOADSTATUS"))
                record.setIsDraft(cursor.getInt(cursor.getColumnIndex("IS_DRAFT")) == 1)
                // The stored location text goes to ZCLocation as is, so a null column yields
                // ZCLocation(null).
                record.createdLocation = ZCLocation(cursor.getString(cursor.getColumnIndex("CREATED_LOCATION")))
                record.modifiedLocation = ZCLocation(cursor.getString(cursor.getColumnIndex("MODIFIED_LOCATION")))
                // A null PARENT_ID, PARENT_SERVER_ID, PARENT_ELEMENT_ID or SERVER_ID reads as 0
                // through getLong.
                record.parentId = cursor.getLong(cursor.getColumnIndex("PARENT_ID"))
                record.parentServerId = cursor.getLong(cursor.getColumnIndex("PARENT_SERVER_ID"))
                record.parentElementId = cursor.getLong(cursor.getColumnIndex("PARENT_ELEMENT_ID"))
                record.serverId = cursor.getLong(cursor.getColumnIndex("SERVER_ID"))
                record.setIsDownloadedFromServer(cursor.getInt(cursor.getColumnIndex("IS_FROM_SERVER")) == 1)
                record.setIsLookup(cursor.getInt(cursor.getColumnIndex("IS_LOOKUP")) == 1)
                record.javascriptState = cursor.getString(cursor.getColumnIndex("JAVASCRIPT_STATE"))
            }
        }
        return record
    }
}
