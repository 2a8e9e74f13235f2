package com.dalledor.apps.iform.core.data;

import android.database.Cursor;

import com.dalledor.apps.iform.core.EMApplication;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Static helpers over the ZCUserPage table.
 */
public class ZCUserPage {

    /**
     * Deletes every ZCUserPage row whose ID is not in reachableIds; a null or empty array clears
     * the table. The ids are joined into the SQL text with commas, e.g. {2, 5} gives "ID NOT IN
     * (2,5)", so each must print as a valid SQL value.
     */
    public static void deleteUserPagesNotAssigned(Object[] reachableIds){
        SQLiteDatabase db = EMApplication.getWriteableDatabase();

        if (reachableIds == null || reachableIds.length == 0) {
            db.delete("ZCUserPage", null, null);
        } else {
            StringBuilder ids = new StringBuilder();
            for (Object reachableId : reachableIds) {
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(reachableId);
            }
            db.delete("ZCUserPage", "ID NOT IN (" + ids + ")", null);
        }
    }


    /**
     * Determines whether the current userPage record should be downloaded from the server,
     * based on whether our database already has that userPage.
     *
     * @param userPageId unique record id for the user page in question
     *
     * @return true if the userPageId is not already in the local database, false otherwise
     */
    public static boolean shouldDownloadUserPage(long userPageId) {

        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db.rawQuery("SELECT ID" +
                " FROM ZCUserPage where ID=?", new String[] { Long.toString(userPageId) });
        try {
            // No row means the record is not stored locally yet, so it should be downloaded.
            boolean shouldDownload = !c.moveToFirst();
            return shouldDownload;
        } finally {
            if (c != null) c.close();
        }
    }
}
