/*
 * Reads and writes name/value settings in the ZCServerConfig table of the encrypted SQLCipher
 * database. getValueByName returns the VALUE of the first row whose NAME matches, or null when no
 * row matches. insertConfiguration calls getValueByName first and inserts a new row when it gets
 * null. Otherwise it updates every row with that NAME.
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.dalledor.apps.iform.core.EMApplication;

import net.sqlcipher.database.SQLiteDatabase;

import timber.log.Timber;

public class ZCServerConfig {

    public static String getValueByName(String name) {
        SQLiteDatabase db = EMApplication.getDatabase();

        Cursor cursor = db.query("ZCServerConfig", new String[] {
                        "VALUE" },
                        "NAME=?", new String[] {String.valueOf(name)}, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                // Only the first matching row is read, so any further rows with the same NAME are
                // ignored.
                return cursor.getString(cursor.getColumnIndex("VALUE"));
            }
            return null;

        } finally {
            if (cursor != null) cursor.close();
        }
    }

     public static void  insertConfiguration(String key, String value) {

         Timber.e("insertConfiguration: " + key + " = " + value);


        SQLiteDatabase db = EMApplication.getDatabase();
        ContentValues columnValues = new ContentValues(2);
        columnValues.put("NAME", key);
        columnValues.put("VALUE", value);

        // A row that exists but stores a NULL VALUE also yields null here, so that case takes the
        // insert branch.
        String keyValue = ZCServerConfig.getValueByName(key);

        if(keyValue == null) {
        long rawId = db.insertWithOnConflict("ZCServerConfig", null, columnValues, SQLiteDatabase.CONFLICT_REPLACE);
            Timber.e("INSERT raw_id: " + rawId);
        } else {
            long rawId = db.updateWithOnConflict("ZCServerConfig", columnValues, "NAME=?", new String[] {String.valueOf(key)}, SQLiteDatabase.CONFLICT_REPLACE);
            Timber.e("UPDATE raw_id: " + rawId);
        }
    }

}
