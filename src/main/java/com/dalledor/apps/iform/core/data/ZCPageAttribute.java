/*
 * Stores each page's dynamic attributes as one JSON string in the ZCPageAttribute table, keyed by
 * PAGE_ID. Writing and deleting work on raw rows. Reading decodes the JSON back into a list of
 * DynamicAttribute with Gson.
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalledor.apps.apisdk.ResponseObjects.DynamicAttribute;
import com.dalledor.apps.iform.core.EMApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ZCPageAttribute {


    /**
     * On a constraint conflict the existing row is replaced instead of the insert failing. The
     * return value is the new row id, or -1 on error, as insertWithOnConflict reports.
     */
    public static long insertAttributes(long pageId, String attributes){

        SQLiteDatabase db = EMApplication.getDatabase();

        ContentValues contentValues = new ContentValues(2);
        contentValues.put("PAGE_ID", pageId);
        contentValues.put("ATTRIBUTES", attributes);

        return db.insertWithOnConflict("ZCPageAttribute", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

    }
    /**
     * Returns the number of rows deleted, which is 0 when the page had no attributes.
     */
    public static int deleteAttributes(long pageId){

        SQLiteDatabase db = EMApplication.getDatabase();

        int row = db.delete("ZCPageAttribute", "PAGE_ID=?", new String[]{String.valueOf(pageId)});

        return row;
    }

    /**
     * Returns an empty list when the page has no row. Otherwise it parses the stored JSON array
     * after the cursor is closed. A stored null makes Gson return null instead of a list.
     */
    public static List<DynamicAttribute> getAttributeListForPage(long pageId){
        Cursor cursor = null;
        List<DynamicAttribute> dynamicAttributeList = new ArrayList<DynamicAttribute>();
        String attributes = null;
        SQLiteDatabase db = EMApplication.getDatabase();
        try{
            cursor = db.query("ZCPageAttribute", new String[]{"ATTRIBUTES"},
                        "PAGE_ID=?", new String[]{String.valueOf(pageId)}, null, null, null);

            if(cursor.moveToFirst()){
                attributes = cursor.getString(cursor.getColumnIndex("ATTRIBUTES"));
            }
            else{
                // Returning inside the try still runs the finally block, so the cursor is closed.
                return dynamicAttributeList;
            }

        } finally {
            if(cursor != null)cursor.close();

        }
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // DynamicAttribute objects rather than maps.
        Type listType = new TypeToken<List<DynamicAttribute>>(){}.getType();
        dynamicAttributeList = gson.fromJson(attributes, listType);

        return dynamicAttributeList;
    }
}
