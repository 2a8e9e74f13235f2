/*
 * Keeps one JSON text per page and element pair in the ZCElementAttribute table of the database
 * that EMApplication provides. insertAttribute writes the text as given,
 * getAttributeArrayForElement reads it back and parses it with Gson into a list of
 * DynamicAttribute, and deleteAttributes removes rows matching both ids.
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalledor.apps.apisdk.ResponseObjects.DynamicAttribute;
import com.dalledor.apps.iform.core.EMApplication;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ZCElementAttribute {

    public static int deleteAttributes(long pageId, long elementId) {
        SQLiteDatabase db = EMApplication.getDatabase();
        // Returns the number of rows removed, so 0 means there was no stored text for this pair.
        return db.delete("ZCElementAttribute", "PAGE_ID=? AND ELEMENT_ID=?", new String[]{String.valueOf(pageId), String.valueOf(elementId)});
    }

    public static List<DynamicAttribute> getAttributeArrayForElement(long pageId, long elementId) {
        List<DynamicAttribute> attributes = new ArrayList<>();
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor cursor = db.query("ZCElementAttribute", new String[]{"ATTRIBUTES"}, "PAGE_ID=? AND ELEMENT_ID=?", new String[]{String.valueOf(pageId), String.valueOf(elementId)}, null, null, null);
        try {
            // With no matching row an empty list comes back. When several rows match, only the
            // first is read.
            if (!cursor.moveToFirst()) {
                return attributes;
            }

            String json = cursor.getString(cursor.getColumnIndex("ATTRIBUTES"));
            // An anonymous TypeToken keeps the generic element type, so Gson builds
            // DynamicAttribute objects rather than untyped maps.
            attributes = new Gson().fromJson(json, new TypeToken<List<DynamicAttribute>>() {
            }.getType());
            return attributes;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static long insertAttribute(long pageId, long elementId, String attributes) {
        SQLiteDatabase db = EMApplication.getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("PAGE_ID", pageId);
        cv.put("ELEMENT_ID", elementId);
        cv.put("ATTRIBUTES", attributes);
        // With CONFLICT_REPLACE, a row that breaks a unique constraint replaces the row it clashes
        // with instead of failing. The result is the new row id, or -1 on error.
        return db.insertWithOnConflict("ZCElementAttribute", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
