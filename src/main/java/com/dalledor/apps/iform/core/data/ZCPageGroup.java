/*
 * Maintains the local ZCPageGroup table: it prunes groups whose ids are no longer assigned and
 * reports whether a group still needs downloading. Both methods work directly on the database and
 * hold no state.
 */
package com.dalledor.apps.iform.core.data;

import android.database.Cursor;

import com.dalledor.apps.iform.core.EMApplication;

import net.sqlcipher.database.SQLiteDatabase;

public class ZCPageGroup {
    public static void deletePageGroupsNotAssigned(Object[] assignedIds) {
        final SQLiteDatabase db = EMApplication.getWriteableDatabase();

        // No assigned page groups, delete whole table
        if (assignedIds == null || assignedIds.length == 0) {
            db.delete("ZCPageGroup", null, null);
        } else {
            // Joins the ids with their toString values. For example, [3, 7] becomes the clause ID
            // NOT IN (3,7).
            StringBuilder idsBuilder = new StringBuilder();

            for (Object id : assignedIds) {
                if (idsBuilder.length() > 0) {
                    idsBuilder.append(",");
                }

                idsBuilder.append(id);
            }

            db.delete("ZCPageGroup", "ID NOT IN ("+idsBuilder.toString()+")", null);
        }
    }

    /**
     * Returns true only when no local row has this id. Unlike shouldDownloadOptionList, no version
     * is checked, so a group already present is never downloaded again.
     */
    public static boolean shouldDownloadPageGroup(long pageGroupId) {
        final SQLiteDatabase db = EMApplication.getDatabase();
        final Cursor pageGroupCursor = db.rawQuery("SELECT ID FROM ZCPageGroup where ID=?", new String[]{
                Long.toString(pageGroupId)

        });

        try {
            return !pageGroupCursor.moveToFirst();
        } finally {
            if (pageGroupCursor != null) pageGroupCursor.close();
        }
    }
}
