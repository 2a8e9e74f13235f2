package com.dalledor.apps.iform.core.data;

import android.database.Cursor;

import com.dalledor.apps.iform.core.EMApplication;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Static helpers over the ZCUserGroup table.
 */
public class ZCUserGroup {

    /**
     * Deletes every ZCUserGroup row whose ID is not in reachableIds; a null or empty array clears
     * the table. The ids are joined into the SQL text with commas, e.g. {4, 9} gives "ID NOT IN
     * (4,9)", so each must print as a valid SQL value.
     */
    public static void deleteUserGroupsNotAssigned(Object[] reachableIds){
        SQLiteDatabase db = EMApplication.getWriteableDatabase();

        if (reachableIds == null || reachableIds.length == 0) {
            db.delete("ZCUserGroup", null, null);
        } else {
            StringBuilder ids = new StringBuilder();
            for (Object reachableId : reachableIds) {
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(reachableId);
            }
            db.delete("ZCUserGroup", "ID NOT IN (" + ids + ")", null);
        }
    }


    /**
     * Determines whether the current user group record should be downloaded from the server,
     * based on whether our database already has that UserGroup.
     *
     * @param userGroupId unique record id for the user group in question
     *
     * @return true if the userGroupId is not already in the local database, false otherwise
     */
    public static boolean shouldDownloadUserGroup(long userGroupId) {

        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor c = db.rawQuery("SELECT ID" +
                " FROM ZCUserGroup where ID=?", new String[] { Long.toString(userGroupId) });
        try {
            // No row means the group is not stored locally yet, so it should be downloaded.
            boolean shouldDownload = !c.moveToFirst();

            return shouldDownload;

        } finally {
            if (c != null) c.close();
        }
    }
}
