/*
 * Keeps a list of record IDs per action in the ZCRecordPostProcessing table. Reads go through the
 * read database and writes through the writeable one.
 */
package com.dalledor.apps.iform.core.server;

import android.database.Cursor;

import com.dalledor.apps.iform.core.EMApplication;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class ZCRecordPostProcessing {
    public static String ACTION_SERVER_POST_PROCESSING = "SERVER_POST_PROCESSING";
    public static String ACTION_REMOVE = "REMOVE";

    /**
     * Returns the IDs of every row with the given action, in cursor order, or an empty array when
     * none match. Duplicate rows yield duplicate IDs.
     */
    public static Long[] getRecordPostProcessingForAction(String action) {
        ArrayList<Long> recordIds = new ArrayList<Long>();
        SQLiteDatabase _database = EMApplication.getDatabase();
        Cursor c = _database.rawQuery("SELECT RECORD_ID FROM ZCRecordPostProcessing WHERE ACTION=?", new String[]{action});

        try {
            if (c.moveToFirst()) {
                do {
                    recordIds.add(c.getLong(0));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return recordIds.toArray( new Long[ recordIds.size() ] );
    }

    public static void insertRecordPostProcessingForRecordId(long recordId, String action) {
        SQLiteDatabase db = EMApplication.getWriteableDatabase();
        // The positional VALUES (?,?) binds the record ID and then the action, so the table's
        // columns must be in that order. Nothing checks for an existing row, so repeated calls add
        // duplicates.
        db.execSQL("INSERT INTO ZCRecordPostProcessing VALUES " +
                        "(?,?)",
                new Object[]{recordId, action});
    }

    public static void removeRecordPostProcessingForRecordId(long recordId, String action) {
        SQLiteDatabase db = EMApplication.getWriteableDatabase();
        // Deletes every row matching both the ID and the action, duplicates included.
        db.execSQL("DELETE FROM ZCRecordPostProcessing WHERE " +
                        "RECORD_ID=? AND ACTION=?",
                new String[]{Long.toString(recordId), action});
    }
}
