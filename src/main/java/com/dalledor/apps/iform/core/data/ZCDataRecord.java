/*
 * Stores, queries and copies form data records in the ZCDataRecord table of a SQLCipher database,
 * including child records linked by PARENT_ID and lookup records flagged by IS_LOOKUP. Static
 * helpers run SQL that returns ids, counts or unloaded instances. An instance is used in this
 * order: construct it with a key, call load() to read every column, change it through setters that
 * set mIsDirty, then call save(), which writes the row back only when dirty. Deleting and
 * duplicating also push values into the shared ZCFormula JavaScript context, so formulas see the
 * same data. Sorting goes through compareTo, which reads the sort fields of the page.
 */
package com.dalledor.apps.iform.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.util.LocationHelper;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.widget.ZCTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Natural ordering follows the page's sort fields and then the row id, so Arrays.sort on a page's
 * records gives the order the page asks for.
 */
public class ZCDataRecord implements Comparable<ZCDataRecord> {
    /**
     * Row id in ZCDataRecord; duplicateRecord builds its copy with -1 here until
     * insertIntoDatabase replaces it with the id of the inserted row.
     */
    private long mPrimaryKey;
    private String mName;
    private Date mCreatedDate, mModifiedDate;
    private ZCLocation mCreatedLocation, mModifiedLocation;
    private int mUploadStatus;
    /**
     * Starts as true, so a record that is never loaded or changed counts as a draft.
     */
    private boolean mIsDraft = true, mIsDownloadedFromServer, mIsLookup;
    /**
     * A parent id of 0 marks a top-level record; every query for top-level records filters on
     * PARENT_ID=0.
     */
    private long mParentId, mParentPageId, mParentServerId, mParentElementId, mServerId, mPageId;
    /**
     * mIsDirty decides whether saveIgnoreModifiedDate writes anything; mIsLoaded makes load()
     * return without reading the row again.
     */
    private boolean mIsDirty = false, mIsLoaded;
    private String mJavascriptState;
    private ZCFormula zcFormula;
    /**
     * Cache of data fields keyed by element id, filled lazily by getDataField and emptied by load
     * and processData.
     */
    private HashMap<Long, ZCDataField> mDataFieldList;

    /**
     * Position of the record among its siblings in query order, set before any sort;
     * deleteFromDatabase uses it as the JavaScript array index to splice.
     */
    private int mInternalIndex;
    /**
     * Page set by the list helpers or loaded lazily by getPage from mPageId.
     */
    private ZCPage mPage;


    /**
     * Takes the name as given and does no database access; zcFormula and the field cache stay null
     * until load() or processData fills them.
     */
    public ZCDataRecord(long primaryKey, String name) {
        mPrimaryKey = primaryKey;
        mName = name;
    }

    /**
     * Reads only the NAME column and uses "No name" when no row has this id; every other column
     * keeps its default until load() is called.
     */
    public ZCDataRecord(long primaryKey) {
        mPrimaryKey = primaryKey;
        zcFormula = ZCFormula.getInstance();
        mDataFieldList = new HashMap<Long, ZCDataField>();

        SQLiteDatabase database = EMApplication.getDatabase();
        Cursor cursor = database.query("ZCDataRecord", new String[]{"NAME"}, "ID=?", new String[]{Long.toString(mPrimaryKey)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                mName = cursor.getString(0);
            } else {
                mName = "No name";
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Field rows are deleted first because their subquery finds the parent records through the
     * ZCDataRecord rows; once those rows are gone it would match nothing.
     */
    public static int deleteLookupsForPage(long pageId) {
        SQLiteDatabase database = EMApplication.getDatabase();
        String[] whereArgs = new String[]{String.valueOf(pageId)};

        database.delete("ZCDATAFIELD", "RECORD_ID IN (SELECT ID FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)", whereArgs);

        // The returned count covers only the record rows, not the field rows deleted above.
        return database.delete("ZCDataRecord", "PAGE_ID=? AND IS_LOOKUP=1", whereArgs);
    }

    public static int deleteLookupsForRecordIds(List<Long> recordIds) {
        SQLiteDatabase database = EMApplication.getDatabase();

        // The ids are placed into the SQL text rather than bound as arguments; for example [4, 9,
        // 12] becomes "4,9,12" inside each IN clause.
        String ids = TextUtils.join(",", recordIds); // make string of comma separated values

        database.delete("ZCDATAFIELD", "RECORD_ID IN (" + ids + ")", null);

        return database.delete("ZCDataRecord", "ID IN (" + ids + ")", null);
    }

    /**
     * Walks the subtree depth first, so each child is followed at once by all its descendants. The
     * index counts only direct children at each level; for example, children A and B get 0 and 1
     * even when A's grandchildren come between them in the list. An id of 0 or less returns an
     * empty list.
     */
    private static ArrayList<ZCDataRecord> getAllChildDataRecordsForRecord(long recordId) {
        ArrayList<ZCDataRecord> list = new ArrayList<ZCDataRecord>();

        if (recordId > 0) {
            SQLiteDatabase database = EMApplication.getDatabase();
            Cursor cursor = database.rawQuery("SELECT ID FROM ZCDataRecord WHERE PARENT_ID=? ", new String[]{Long.toString(recordId)});
            try {
                if (cursor.moveToFirst()) {
                    int index = 0;
                    do {
                        long id = cursor.getLong(0);
                        ZCDataRecord dr = new ZCDataRecord(id);
                        list.add(dr);
                        list.addAll(getAllChildDataRecordsForRecord(id));
                        dr.setmInternalIndex(index);
                        index++;
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        return list;
    }

    /**
     * Loads the page once and hands it to every record, so compareTo does not load it again for
     * each record. Only top-level records that are not lookups are returned, where IS_LOOKUP is
     * NULL or 0.
     */
    public static ZCDataRecord[] getDataRecordsForPage(long pageId) {
        ZCDataRecord[] dataRecordArray;
        ZCPage zcPage = new ZCPage(pageId);
        zcPage.load();

        SQLiteDatabase database = EMApplication.getDatabase();
        Cursor cursor = database.query("ZCDataRecord", new String[]{"ID"}, "PARENT_ID=0 AND PAGE_ID=? AND (IS_LOOKUP IS NULL OR IS_LOOKUP = 0)", new String[]{Long.toString(pageId)}, null, null, null);
        try {
            // This sized array only gives the list its capacity; it is replaced by list.toArray
            // below.
            dataRecordArray = new ZCDataRecord[cursor.getCount()];
            ArrayList<ZCDataRecord> list = new ArrayList<ZCDataRecord>(dataRecordArray.length);

            if (cursor.moveToFirst()) {
                int index = 0;
                do {
                    long id = cursor.getLong(0);
                    ZCDataRecord dr = new ZCDataRecord(id);
                    dr.setPage(zcPage);
                    list.add(dr);
                    // The index is the query order; the sort below reorders the array but keeps
                    // these indexes.
                    dr.setmInternalIndex(index);
                    index++;
                } while (cursor.moveToNext());
            }

            dataRecordArray = list.toArray(new ZCDataRecord[list.size()]);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Sorting calls compareTo, which loads every record and reads its sort fields from the
        // database.
        Arrays.sort(dataRecordArray);

        return dataRecordArray;
    }

    /**
     * @param pageId the page ID for the lookup list
     * @return the latest modified date associated with the records for the specified page ID that
     * are lookup records instead of regular records with data.
     */
    public static Date getLatestLookupModifiedDate(long pageId) {
        // An aggregate without GROUP BY always yields one row, so moveToFirst succeeds even when
        // the page has no lookup records; null is returned only when the cursor has no row at all.
        SQLiteDatabase database = EMApplication.getDatabase();
        Cursor cursor = null;
        Date latestModifiedDate = null;

        try {
            cursor = database.rawQuery("SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 ", new String[]{Long.toString(pageId)});

            if (cursor.moveToFirst()) {
                long time = cursor.getLong(0);
                // For example, a stored value of 90 becomes a Date of 90000 ms.
                latestModifiedDate = new Date(time * 1000); // date is stored in sqlite as seconds, but Java date requires milliseconds
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return latestModifiedDate;
    }

    /**
     * Returns the number of lookup records with the same modified date
     *
     * @param pageId the page ID for the lookup list
     * @return the number of records with the latest modified date
     */
    public static int getLookupRecordCountLatestModifiedDate(long pageId) {
        SQLiteDatabase database = EMApplication.getDatabase();
        int count = 0;
        Cursor cursor = null;

        try {
            // Counts the lookup rows tied at the latest date; with stored dates 100, 200 and 200
            // the result is 2.
            cursor = database.rawQuery("SELECT COUNT(ID) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 AND MODIFIED_DATE = (SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)", new String[]{Long.toString(pageId), Long.toString(pageId)});

            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Returns the number of lookup records with a modified date less than the latest modified date
     *
     * @param pageId the page ID for the lookup list
     * @return the number of records with a modified date older than the latest modified date
     */
    public static int getLookupRecordCountOlderThanLatestModifiedDate(long pageId) {
        SQLiteDatabase database = EMApplication.getDatabase();
        int count = 0;
        Cursor cursor = null;

        try {
            // With stored dates 100, 200 and 200 the result is 1. Together with the latest-date
            // count this splits the page's lookup rows; rows with a NULL MODIFIED_DATE fall in
            // neither half, because a comparison with NULL is never true.
            cursor = database.rawQuery("SELECT COUNT(ID) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 AND MODIFIED_DATE < (SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)", new String[]{Long.toString(pageId), Long.toString(pageId)});

            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Returns the server IDs for all the lookup records that have the latest modified date.
     *
     * @param pageId the page ID for the lookup list
     * @return the server IDs for all the lookup records that have the latest modified date.
     */
    public static ArrayList<Long> getLookupRecordServerIdsLatestModifiedDate(long pageId) {
        SQLiteDatabase database = EMApplication.getDatabase();
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            // Uses the same split as getLookupRecordCountLatestModifiedDate but returns SERVER_ID
            // values, one for each matching row.
            cursor = database.rawQuery("SELECT SERVER_ID FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 AND MODIFIED_DATE = (SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)", new String[]{Long.toString(pageId), Long.toString(pageId)});

            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * Returns the server IDs for all the lookup records that have a modified date older than that
     * of the most recent modified date.
     *
     * @param pageId the page ID for the lookup list
     * @return the server IDs for the lookup records that have a modified date older than that of
     * the most recent modified date.
     */
    public static ArrayList<Long> getLookupRecordServerIdsOlderThanLatestModifiedDate(long pageId) {
        SQLiteDatabase database = EMApplication.getDatabase();
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            // The complement of the latest-date query: the server ids of lookup rows whose date is
            // strictly below the maximum.
            cursor = database.rawQuery("SELECT SERVER_ID FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 AND MODIFIED_DATE < (SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)", new String[]{Long.toString(pageId), Long.toString(pageId)});

            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * Returns -1 when no row has this id, so callers can tell a missing record apart from a page
     * id read from the row.
     */
    public static long getPageIdFromRecordId(long recordId) {
        SQLiteDatabase database = EMApplication.getDatabase();

        Cursor cursor = database.query("ZCDataRecord",
                new String[]{"PAGE_ID"},
                "ID=?",
                new String[]{String.valueOf(recordId)},
                null, null, null);

        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex("PAGE_ID"));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return -1;
    }

    /**
     * Counts top-level records of the page that are not drafts and whose upload status is below
     * 100 or NULL; these are the same conditions as the first pass of getUploadDataRecords.
     */
    public static int getReadyDataRecordCountForPage(long pageId) {
        SQLiteDatabase database = EMApplication.getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=? AND (UPLOADSTATUS < 100 OR UPLOADSTATUS IS NULL) AND IS_DRAFT=0", new String[]{Long.toString(pageId)});

            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return 0;
    }

    /**
     * Returns 0 when no row matches; shouldDownloadRecord relies on that value. When several rows
     * match, the first one SQLite returns is used.
     */
    public static long getRecordIdWithServerId(long serverId, long pageId) {
        SQLiteDatabase database = EMApplication.getDatabase();
        Cursor cursor = database.rawQuery("SELECT ID FROM ZCDataRecord WHERE PAGE_ID=? AND SERVER_ID=?", new String[]{Long.toString(pageId), Long.toString(serverId)});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return 0;
    }

    public static List<Long> getRecordIdsForPageId(long pageId) {
        SQLiteDatabase database = EMApplication.getDatabase();

        // Covers every record of the page, including children and lookups, in ascending id order.
        Cursor cursor = database.query("ZCDataRecord",
                new String[]{"ID"},
                "PAGE_ID=?",
                new String[]{String.valueOf(pageId)},
                null, null, "ID");

        List<Long> ids = new ArrayList<Long>();
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(cursor.getColumnIndex("ID")));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return ids;
    }

    /**
     * Collects records in two passes, each record followed by its whole subtree. The instances
     * hold only their name and must be loaded before use. Descendants are added without checking
     * their own draft flag or upload status.
     */
    public static ZCDataRecord[] getUploadDataRecords() {
        ArrayList<ZCDataRecord> list = new ArrayList<ZCDataRecord>();

        SQLiteDatabase database = EMApplication.getDatabase();

        String SQL = "SELECT ID, PARENT_ID FROM ZCDataRecord WHERE PARENT_ID=0 AND (UPLOADSTATUS < 100 OR UPLOADSTATUS IS NULL) AND IS_DRAFT=0";

        //First get all top level records and their children.
        Cursor cursor = database.rawQuery(SQL, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    list.add(new ZCDataRecord(id));
                    list.addAll(getAllChildDataRecordsForRecord(id));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        //Now get all the other records and their children.
        SQL = "SELECT ID, PARENT_ID FROM ZCDataRecord WHERE PARENT_ID IN (SELECT ID FROM ZCDataRecord WHERE UPLOADSTATUS in (100, 200)) AND (UPLOADSTATUS < 100 OR UPLOADSTATUS IS NULL) AND IS_DRAFT=0";

        cursor = database.rawQuery(SQL, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    list.add(new ZCDataRecord(id));
                    list.addAll(getAllChildDataRecordsForRecord(id));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return list.toArray(new ZCDataRecord[list.size()]);
    }

    /**
     * Searches the tree depth first and returns true at the first non-draft child whose upload
     * status is 0 or 1. It descends only through non-draft children, because the query filters
     * IS_DRAFT=0; the return inside try still closes the cursor through finally.
     */
    public static boolean hasReadyChildDataRecordForRecord(long recordId) {
        if (recordId > 0) {
            SQLiteDatabase database = EMApplication.getDatabase();
            Cursor cursor = database.rawQuery("SELECT ID FROM ZCDataRecord WHERE PARENT_ID=? AND IS_DRAFT=0 ", new String[]{Long.toString(recordId)});
            try {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(0);
                        ZCDataRecord dr = new ZCDataRecord(id);
                        dr.load();

                        // Only these two status values count as ready here; a child with any other
                        // status is still searched for ready descendants.
                        if (dr.getUploadStatus() == 0 || dr.getUploadStatus() == 1)
                            return true;

                        if (hasReadyChildDataRecordForRecord(id)) {
                            return true;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        return false;
    }

    /**
     * Flattens the subtree into six-slot arrays, one for each descendant in depth-first order:
     * server id, page id, 0, formServerId, totalRecordsChecked, 0. The two arguments are copied
     * unchanged into every array. Recursion ends at records with no children.
     */
    public static List<long[]> getAllChildrenForParent(long parentId, long formServerId, long totalRecordsChecked) {
        List<long[]> list = new ArrayList<long[]>();

        SQLiteDatabase database = EMApplication.getDatabase();

        Cursor cursor = database.query("ZCDataRecord",
                new String[]{"ID", "SERVER_ID", "PAGE_ID"},
                "PARENT_ID=?",
                new String[]{String.valueOf(parentId)},
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                long recordId = cursor.getLong(cursor.getColumnIndex("ID"));

                list.add(new long[]{cursor.getLong(cursor.getColumnIndex("SERVER_ID")), cursor.getLong(cursor.getColumnIndex("PAGE_ID")), 0, formServerId, totalRecordsChecked, 0});

                list.addAll(getAllChildrenForParent(recordId, formServerId, totalRecordsChecked));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return list;
    }

    /**
     * Same query with sorting turned on.
     */
    public static ZCDataRecord[] getChildDataRecordsForRecord(long recordId, long pageId, long parentElementId) {
        return getChildDataRecordsForRecord(recordId, pageId, parentElementId, true);
    }

    /**
     * Returns the children one repeater element holds: rows that match the parent, the child page
     * and the parent element at once. The page is loaded even when recordId is 0 or less, in which
     * case the array is empty. Indexes follow query order and are set before the optional sort.
     */
    public static ZCDataRecord[] getChildDataRecordsForRecord(long recordId, long pageId, long parentElementId, boolean shouldSort) {
        ZCDataRecord[] dataRecordArray;

        ArrayList<ZCDataRecord> list = new ArrayList<ZCDataRecord>();
        ZCPage zcPage = new ZCPage(pageId);
        zcPage.load();

        if (recordId > 0) {
            SQLiteDatabase database = EMApplication.getDatabase();
            Cursor cursor = database.query("ZCDataRecord", new String[]{"ID"}, "PARENT_ID=? AND PAGE_ID=? AND PARENT_ELEMENT_ID=?",
                    new String[]{Long.toString(recordId), Long.toString(pageId), Long.toString(parentElementId)}, null, null, null);
            try {
                list.ensureCapacity(cursor.getCount());
                if (cursor.moveToFirst()) {
                    int index = 0;
                    do {
                        long id = cursor.getLong(0);
                        ZCDataRecord dr = new ZCDataRecord(id);
                        dr.setPage(zcPage);
                        list.add(dr);
                        dr.setmInternalIndex(index);
                        index++;
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        dataRecordArray = list.toArray(new ZCDataRecord[list.size()]);

        if (shouldSort) {
            Arrays.sort(dataRecordArray);
        }

        return dataRecordArray;
    }

    /**
     * One UPDATE sets PARENT_SERVER_ID on all direct children of parentId and logs how many rows
     * changed. Instances already in memory keep their old value until they are loaded again.
     */
    public static void replaceServerParentId(long parentId, int parentServerId) {
        SQLiteDatabase database = EMApplication.getWriteableDatabase();

        // New value for one column
        ContentValues values = new ContentValues(1);
        values.put("PARENT_SERVER_ID", parentServerId);

        // Which rows to update, based on the parent ID
        String where = "PARENT_ID=?";
        String[] whereArgs = {Long.toString(parentId)};

        int countOfRecordsUpdated = database.update("ZCDataRecord", values, where, whereArgs);

        ZLog.i("ZCDataRecord", "ZCDataRecords updated: " + countOfRecordsUpdated);
    }

    /**
     * True only when no local row of the page carries this server id.
     */
    public static boolean shouldDownloadRecord(long serverId, long pageId) {
        return (getRecordIdWithServerId(serverId, pageId) == 0);
    }

    /**
     * True only when a matching row exists and that record was downloaded from the server or has
     * upload status 100; only the first matching row is checked.
     */
    public static boolean shouldUpdateAssignedRecord(long serverId, long pageId) {
        boolean shouldUpdateAssignedRecord = false;
        SQLiteDatabase database = EMApplication.getDatabase();

        Cursor cursor = database.query("ZCDataRecord",
                new String[]{"ID"},
                "PAGE_ID=? AND SERVER_ID=?",
                new String[]{String.valueOf(pageId), String.valueOf(serverId)},
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                long recordId = cursor.getLong(cursor.getColumnIndex("ID"));
                ZCDataRecord updateAssignedDataRecord = new ZCDataRecord(recordId);
                updateAssignedDataRecord.load();
                boolean isEditable = updateAssignedDataRecord.isDownloadedFromServer() || updateAssignedDataRecord.getUploadStatus() == 100;
                if (isEditable) {
                    shouldUpdateAssignedRecord = true;
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return shouldUpdateAssignedRecord;
    }

    /**
     * Deletes in a fixed order: timer preference, data fields, child records, the row itself, and
     * last the JavaScript state. The check for post-processing entries comes first, so nothing is
     * touched when it fails. Returns true only when exactly one ZCDataRecord row was deleted.
     */
    public boolean deleteFromDatabase(String parentJS) {
        // If there are entries in the ZCRecordPostProcessing table that maps to this record,
        // we can't delete this one.
        boolean canDelete = true;
        if (recordHasEntriesInPostProcessing()) {
            return false;
        }

        ZCDataField[] dataFieldArray = ZCDataField.getDataFieldsForRecord(mPrimaryKey);

        //Delete the timer settings for this data record.
        EMApplication.getInstance().getApplicationContext().getSharedPreferences(Constants.PREFERENCE_FILE_TIMERS, Context.MODE_PRIVATE).edit().remove(String.valueOf(mPrimaryKey)).apply();

        //Delete all the data for this record.
        for (ZCDataField aDataFieldArray : dataFieldArray) {
            aDataFieldArray.deleteFromDatabase();
        }

        //Delete all the child records.
        ArrayList<ZCDataRecord> childDataRecords = getAllChildDataRecordsForRecord(mPrimaryKey);
        for (int i = 0; i < childDataRecords.size(); i++) {
            ZCDataRecord childDataRecord = childDataRecords.get(i);
            // Loading is needed before the parent check because the helper's instances have only
            // their name.
            childDataRecord.load();
            if (childDataRecord.getParentId() == mPrimaryKey) {
                // Children are deleted with a null parentJS, so each one resets its own page's
                // JavaScript object instead of splicing an array.
                childDataRecord.deleteFromDatabase(null);
            }
        }

        //Delete the record itself.
        int deletedRow = EMApplication.getWriteableDatabase().delete("ZCDataRecord", "ID=?", new String[]{String.valueOf(mPrimaryKey)});

        try {
            ZCFormula zcFormula = ZCFormula.getInstance();
            if (parentJS != null) {
                // For example, parentJS "items" and index 2 give "items.splice(2, 1);", which
                // removes the entry at this record's position; mInternalIndex must match the
                // array's order.
                zcFormula.eval(String.format(Locale.US, "%s.splice(%d, 1);", parentJS, mInternalIndex));
            } else {
                // getPage loads by mPageId, so this record must be loaded or given its page first.
                zcFormula.eval(getPage().getName() + " = {}");
            }
        } catch (ZCFormulaException e) {
            // A formula error is only logged; the return value depends on the delete count alone.
            Log.e("ZCDataRecord", e.getMessage());
        }

        if (deletedRow != 1)
            canDelete = false;

        return canDelete;
    }

    /**
     * Duplicates from a freshly loaded instance, so the copy reflects the stored row rather than
     * any unsaved change on this one. A parent id other than 0 marks the source as a child, which
     * decides the copy's draft flag.
     */
    public void duplicateRecord(String parentJS) {
        ZCDataRecord zcDataRecord = new ZCDataRecord(mPrimaryKey);
        ServerProxy.getInstance();
        zcDataRecord.load();
        duplicateRecord(zcDataRecord, zcDataRecord.getParentId() != 0, zcDataRecord.getParentId(), zcDataRecord.getParentElementId(), parentJS);
    }

    /**
     * Copies one record, its data fields and, through recursion, the child records of its repeater
     * fields. The copy's parent is parentId only when hasParent is true. Every copied value is
     * also written into the JavaScript context under parentJS.
     */
    private void duplicateRecord(ZCDataRecord zcDataRecord, Boolean hasParent, Long parentId, Long parentElementId, String parentJS) {
        zcDataRecord.load();
        // The key -1 makes the constructor look up ID -1; when no such row exists the copy gets
        // the name "No name", and insertIntoDatabase stores that name, not the source's.
        ZCDataRecord copyZCDataRecord = new ZCDataRecord(-1);
        // Insertion comes first because it assigns the new primary key, which the copied fields
        // and child records need as their record and parent id.
        copyZCDataRecord.insertIntoDatabase(); // this needs to be first
        long copyId = copyZCDataRecord.getPrimaryKey();
        copyZCDataRecord.setPageId(zcDataRecord.getPageId());
        ZCLocation zcCreatedLocation = new ZCLocation();
        try {
            // When no location can be read the exception is ignored and the copy keeps an empty
            // ZCLocation.
            zcCreatedLocation.setLocation(LocationHelper.getInstance().getLocation());
        } catch (Exception e) {
        }
        // The created and modified values share the same location object and the same Date
        // instance.
        copyZCDataRecord.setCreatedLocation(zcCreatedLocation);
        copyZCDataRecord.setModifiedLocation(zcCreatedLocation);
        Date todayDate = new Date();
        copyZCDataRecord.setCreatedDate(todayDate);
        copyZCDataRecord.setModifiedDate(todayDate);
        copyZCDataRecord.setIsDownloadedFromServer(false);
        copyZCDataRecord.setUploadStatus(0);
        // A child copy keeps the source's draft flag; a top-level copy always starts as a draft.
        if (hasParent) {
            copyZCDataRecord.setParentId(parentId);
            copyZCDataRecord.setParentElementId(parentElementId);
            copyZCDataRecord.setIsDraft(zcDataRecord.isDraft());
        } else {
            copyZCDataRecord.setIsDraft(true);
        }
        copyZCDataRecord.setIsLookup(false);
        copyZCDataRecord.setJavascriptState(zcDataRecord.getJavascriptState());
        // Passing false stores todayDate as MODIFIED_DATE instead of the save time. The save
        // always writes, because setCreatedLocation with a non-null object marks the record dirty;
        // that matters because setPageId does not mark it dirty.
        copyZCDataRecord.saveIgnoreModifiedDate(false);

        //copy the dataFields for this data record.
        ZCDataField[] dataFieldArray = ZCDataField.getDataFieldsForRecord(zcDataRecord.getPrimaryKey());
        for (ZCDataField dataField : dataFieldArray) {
            dataField.load();
            // Each field copy is inserted at once to get its id, then filled; a field skipped
            // below stays as an inserted row with no saved value.
            ZCDataField copyDataField = new ZCDataField(-1);
            copyDataField.insertIntoDatabase();
            copyDataField.setPageId(dataField.getPageId());
            copyDataField.setRecordId(copyId);
            Object value = dataField.getValue();
            copyDataField.setElementId(dataField.getElementId());
            ZCElement zcElement = new ZCElement(dataField.getElementId());
            zcElement.load();
            // Writes the value into the JavaScript context even for fields skipped below.
            createJavascriptObjectForElement(zcElement, value, parentJS);
            // Repeater elements: copy their child records too
            if (zcElement.getDataType() == 18) {
                // The element's data size is passed as the page id of the child records.
                ZCDataRecord[] childRecords = getChildDataRecordsForRecord(zcDataRecord.getPrimaryKey(), zcElement.getDataSize(), zcElement.getPrimaryKey());
                if (childRecords.length != 0) {
                    for (ZCDataRecord childRecord : childRecords) {
                        // Each child copy is attached to the new record and the same repeater
                        // element, so the copied tree matches the source's shape.
                        duplicateRecord(childRecord, true, copyId, zcElement.getPrimaryKey(), parentJS);//hasParent,parentId,parentElementId
                    }
                } else {
                    continue; //if we dont have any childRecord, this means we will have null value for save data field.
                }
            } else if (value == null) {
                continue;
            }
            // Repeater fields with children reach this point too, so their value is saved after
            // the children are copied.
            copyDataField.setValue(value);
            copyDataField.save();
        }
    }

    /**
     * Writes one element's value into the formula context twice, once as a global named after the
     * element and once as a property of the pageName object. Type 18 writes nothing. Types 7, 8
     * and 9 are converted through the option list; the others are converted by the Java type of
     * the value. Elements that have an option list also get display value and key globals. Formula
     * errors are printed, not thrown.
     */
    private void createJavascriptObjectForElement(ZCElement element, Object value, String pageName) {
        element.load();
        // Repeaters get no javascript object of their own
        if (element.getDataType() == 18) {
            return;
        }

        try {
            if (element.getDataType() != 9 && element.getDataType() != 8 && element.getDataType() != 7) {
                // A null value sets both the global and the property to JavaScript null.
                if (value == null) {
                    // No data, set values to null
                    zcFormula.set(String.format(Locale.US, "%s=null", element.getName()));
                    zcFormula.set(String.format(Locale.US, "%s.%s=null", pageName, element.getName()), true);
                } else if (element.getDataType() == 37) {
                    if (value instanceof String) {
                        String dataValue = (String) value;
                        zcFormula.set(String.format(Locale.US, "%s=new Object()", element.getName()), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s=new Object()", pageName, element.getName()), true);

                        Pattern pattern = Pattern.compile("Latitude:([^,]*)");
                        Matcher matcher = pattern.matcher(dataValue);
                        String inner = "0";
                        if (matcher.find() && matcher.group(1).length() != 0) {
                            inner = matcher.group(1);
                        }
                        zcFormula.set(String.format(Locale.US, "%s.latitude=%s", element.getName(), inner), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s.latitude=%s", pageName, element.getName(), inner), true);

                        pattern = Pattern.compile("Longitude:([^,]*)");
                        matcher = pattern.matcher(dataValue);
                        inner = "0";
                        if (matcher.find() && matcher.group(1).length() != 0) {
                            inner = matcher.group(1);
                        }
                        zcFormula.set(String.format(Locale.US, "%s.longitude=%s", element.getName(), inner), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s.longitude=%s", pageName, element.getName(), inner), true);

                        pattern = Pattern.compile("Altitude:([^,]*)");
                        matcher = pattern.matcher(dataValue);
                        inner = "0";
                        if (matcher.find() && matcher.group(1).length() != 0) {
                            inner = matcher.group(1);
                        }
                        zcFormula.set(String.format(Locale.US, "%s.altitude=%s", element.getName(), inner), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s.altitude=%s", pageName, element.getName(), inner), true);

                        pattern = Pattern.compile("Speed:([^,]*)");
                        matcher = pattern.matcher(dataValue);
                        inner = "0";
                        if (matcher.find() && matcher.group(1).length() != 0) {
                            inner = matcher.group(1);
                        }
                        zcFormula.set(String.format(Locale.US, "%s.speed=%s", element.getName(), inner), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s.speed=%s", pageName, element.getName(), inner), true);

                        pattern = Pattern.compile("Accuracy:([^,]*)");
                        matcher = pattern.matcher(dataValue);
                        inner = "0";
                        if (matcher.find() && matcher.group(1).length() != 0) {
                            inner = matcher.group(1);
                        }
                        zcFormula.set(String.format(Locale.US, "%s.accuracy=%s", element.getName(), inner), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s.accuracy=%s", pageName, element.getName(), inner), true);
                    }
                } else if (element.getDataType() == 47) {
                    // Both objects are created before their properties are set. timeInSeconds is
                    // first set to 0 on the global only, then overwritten on both from the timer.
                    // %f prints six decimals, so 12.5 seconds becomes 12.500000. A value that is
                    // not a ZCTimer sets nothing.
                    if (value instanceof ZCTimer) {
                        zcFormula.set(String.format(Locale.US, "%s.%s = new Object();", pageName, element.getName()), true);
                        zcFormula.set(String.format(Locale.US, "%s = new Object();", element.getName()), true);
                        zcFormula.set(String.format(Locale.US, "%s.timeInSeconds=%f", element.getName(), 0d), true);
                        zcFormula.set(String.format(Locale.US, "%s.isTimerActive=%s", element.getName(), ((ZCTimer) value).getStartTimerOnOpen()), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s.isTimerActive=%s", pageName, element.getName(), ((ZCTimer) value).getStartTimerOnOpen()), true);

                        zcFormula.set(String.format(Locale.US, "%s.timeInSeconds=%f", element.getName(), ((ZCTimer) value).getTimeInSeconds()), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s.timeInSeconds=%f", pageName, element.getName(), ((ZCTimer) value).getTimeInSeconds()), true);
                    }
                } else if (value instanceof String) {
                    // For type 2 the string is inserted unquoted as a JavaScript expression, so
                    // "42" sets the number 42; other types get an escaped, quoted string.
                    if (element.getDataType() == 2) {
                        zcFormula.set(String.format(Locale.US, "%s=%s", element.getName(), value), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s=%s", pageName, element.getName(), value), true);
                    } else {
                        zcFormula.set(String.format(Locale.US, "%s=\"%s\"", element.getName(), Util.escapeForJavascript((String) value)), true);
                        zcFormula.set(String.format(Locale.US, "%s.%s=\"%s\"", pageName, element.getName(), Util.escapeForJavascript((String) value)), true);
                    }
                } else if (value instanceof Date) {
                    // getYear counts from 1900, so 1900 is added. Java's month is zero-based like
                    // JavaScript's, so it passes unchanged. Milliseconds are always 0.
                    Date dateValue = (Date) value;
                    zcFormula.set(String.format(Locale.US, "%s=new Date(%d,%d,%d,%d,%d,%d,0)", element.getName(),
                            dateValue.getYear() + 1900, dateValue.getMonth(), dateValue.getDate(), dateValue.getHours(), dateValue.getMinutes(), dateValue.getSeconds()), true);
                    zcFormula.set(String.format(Locale.US, "%s.%s=new Date(%d,%d,%d,%d,%d,%d,0)", pageName, element.getName(),
                            dateValue.getYear() + 1900, dateValue.getMonth(), dateValue.getDate(), dateValue.getHours(), dateValue.getMinutes(), dateValue.getSeconds()), true);
                } else if (value instanceof Number) {
                    // Numbers use their toString form, so 3.5 becomes "x=3.5".
                    zcFormula.set(String.format(Locale.US, "%s=%s", element.getName(), value), true);
                    zcFormula.set(String.format(Locale.US, "%s.%s=%s", pageName, element.getName(), value), true);
                } else if (value instanceof Boolean) {
                    // Booleans become 1 or 0 rather than true or false.
                    zcFormula.set(String.format(Locale.US, "%s=%d", element.getName(), ((Boolean) value) ? 1 : 0), true);
                    zcFormula.set(String.format(Locale.US, "%s.%s=%d", pageName, element.getName(), ((Boolean) value) ? 1 : 0), true);
                } else if (value instanceof Map) {
                    zcFormula.set(String.format(Locale.US, "%s=new Object()", element.getName()), true);
                    zcFormula.set(String.format(Locale.US, "%s.%s=new Object()", pageName, element.getName()), true);
                    for (Map.Entry<String, String> entry : ((Map<String, String>) value).entrySet()) {
                        String key = entry.getKey();
                        String dataValue = entry.getValue();
                        if (dataValue != null) {
                            zcFormula.set(String.format(Locale.US, "%s.%s=\"%s\"", element.getName(), key, Util.escapeForJavascript(dataValue)), true);
                            zcFormula.set(String.format(Locale.US, "%s.%s.%s=\"%s\"", pageName, element.getName(), key, Util.escapeForJavascript(dataValue)), true);
                        }
                    }
                } else if (value instanceof ZCMap) {
                    zcFormula.set(String.format(Locale.US, "%s=new Object()", element.getName()), true);
                    zcFormula.set(String.format(Locale.US, "%s.%s=new Object()", pageName, element.getName()), true);
                    ZCMap zcMap = (ZCMap) value;
                    Location location = zcMap.getLocation();
                    String latitude = "null";
                    String longitude = "null";
                    if (location != null) {
                        latitude = String.format(Locale.US, "\"%f\"", location.getLatitude());
                        longitude = String.format(Locale.US, "\"%f\"", location.getLongitude());
                    }
                    String objectId = "null";
                    String globalId = "null";
                    if (zcMap.getObjectId() != null) {
                        objectId = "\"" + Util.escapeForJavascript(zcMap.getObjectId()) + "\"";
                    }
                    if (zcMap.getGlobalId() != null) {
                        globalId = "\"" + Util.escapeForJavascript(zcMap.getGlobalId()) + "\"";
                    }

                    zcFormula.set(String.format(Locale.US, "%s.latitude=%s", element.getName(), latitude), true);
                    zcFormula.set(String.format(Locale.US, "%s.%s.latitude=%s", pageName, element.getName(), latitude), true);

                    zcFormula.set(String.format(Locale.US, "%s.longitude=%s", element.getName(), longitude), true);
                    zcFormula.set(String.format(Locale.US, "%s.%s.longitude=%s", pageName, element.getName(), longitude), true);

                    zcFormula.set(String.format(Locale.US, "%s.objectId=%s", element.getName(), objectId), true);
                    zcFormula.set(String.format(Locale.US, "%s.%s.objectId=%s", pageName, element.getName(), objectId), true);

                    zcFormula.set(String.format(Locale.US, "%s.globalId=%s", element.getName(), globalId), true);
                    zcFormula.set(String.format(Locale.US, "%s.%s.globalId=%s", pageName, element.getName(), globalId), true);
                } else if (value instanceof Bitmap || value instanceof ZCBitmap) {
                    zcFormula.set(String.format(Locale.US, "%s=1", element.getName()), true);
                    zcFormula.set(String.format(Locale.US, "%s.%s=1", pageName, element.getName()), true);
                } else {
                    zcFormula.set(String.format(Locale.US, "%s=1", element.getName()), true);
                    zcFormula.set(String.format(Locale.US, "%s.%s=1", pageName, element.getName()), true);
                }
            } else {
                // Builds the option list from its id when it has not been set yet, so the lookups
                // below can use it.
                if (element.getOptionList() == null && element.getOptionListId() > 0) {
                    element.setOptionList(new ZCOptionList(element.getOptionListId()));
                }

                // Encodes the selected keys as a bitmask in which sort order 0 is the highest bit,
                // worth 2^(n-1-index). With 4 options and selected keys at sort orders 0 and 2,
                // the result is 8 + 2 = 10. Keys with a negative sort order are ignored. The
                // compound += narrows the double from Math.pow back to int.
                if (element.getDataType() == 9) { // arrayOfBools
                    int arrayCount = 0;
                    if (value instanceof HashMap && element.getOptionList() != null) {
                        HashMap<String, String> object = (HashMap<String, String>) value;

                        arrayCount = element.getOptionList().size();
                        // The structure is: SortOrder=0 is the highest value.
                        if (arrayCount < 31) {
                            int bits = 0;
                            for (String key : object.keySet()) {
                                int index = element.getOptionList().getSortOrderForKey(key);
                                if (index >= 0) {
                                    bits += Math.pow(2, arrayCount - 1 - index);
                                }
                            }
                            arrayCount = bits;
                        }
                    }

                    zcFormula.set(String.format(Locale.US, "%s=%d", element.getName(), arrayCount), true);
                    zcFormula.set(String.format(Locale.US, "%s.%s=%d", pageName, element.getName(), arrayCount), true);
                } else {
                    // Types 7 and 8 store the sort order of the selected key, or -1 when the value
                    // is not a String or there is no option list.
                    int itemSortOrder = -1;
                    if (value instanceof String && element.getOptionList() != null) {
                        String key = (String) value;
                        itemSortOrder = element.getOptionList().getSortOrderForKey(key);
                    }

                    zcFormula.set(String.format(Locale.US, "%s=%d", element.getName(), itemSortOrder), true);
                    zcFormula.set(String.format(Locale.US, "%s.%s=%d", pageName, element.getName(), itemSortOrder), true);
                }
            }

            // The display value uses the four-argument getDisplayData and the key uses the
            // three-argument one; a null value gives an empty string for both.
            if (element.getOptionListId() > 0) {
                // This needs to go on the page object with the same hierarchy
                String valueStr, keyStr;
                if (value == null) {
                    valueStr = "\"\"";
                } else {
                    valueStr = String.format("\"%s\"", Util.escapeForJavascript(element.getDisplayData(value, false, false, null)));
                }
                if (value == null) {
                    keyStr = "\"\"";
                } else {
                    keyStr = String.format("\"%s\"", Util.escapeForJavascript(element.getDisplayData(value, false, null)));
                }

                zcFormula.set(String.format(Locale.US, "ZCDisplayValue_%s = %s", element.getName(), valueStr), true);
                zcFormula.set(String.format(Locale.US, "%s.ZCDisplayValue_%s = %s", pageName, element.getName(), valueStr), true);

                // The key is the value that calculations are performed on.
                // Display value is the value that should be shown to the user.
                zcFormula.set(String.format(Locale.US, "ZCDisplayKey_%s = %s", element.getName(), keyStr), true);
                zcFormula.set(String.format(Locale.US, "%s.ZCDisplayKey_%s = %s", pageName, element.getName(), keyStr), true);
            }
        } catch (ZCFormulaException e) {
            e.printStackTrace();
        }
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    /**
     * Marks the record dirty only on a real change: null to null does nothing, and the same
     * instant does nothing because Date.equals compares milliseconds. Changing a non-null value to
     * null is recorded.
     */
    public void setCreatedDate(Date date) {
        if (mCreatedDate != null || date != null) {
            if (mCreatedDate == null || !mCreatedDate.equals(date)) {
                mIsDirty = true;
                mCreatedDate = date;
            }
        }
    }

    public ZCLocation getCreatedLocation() {
        return mCreatedLocation;
    }

    /**
     * Unlike the date setters, this marks the record dirty for any non-null argument, even one
     * equal to the current location.
     */
    public void setCreatedLocation(ZCLocation location) {
        if (!(mCreatedLocation == null && location == null)) {
            mIsDirty = true;
            mCreatedLocation = location;
        }
    }

    /**
     * Reads the field from the database on first use and caches it; a null result is queried again
     * on the next call. The cache must exist, so the record must have been loaded or built with
     * the single-argument constructor.
     */
    public ZCDataField getDataField(long elementId) {
        ZCDataField df = mDataFieldList.get(elementId);

        if (df == null) {
            df = ZCDataField.getDataFieldForRecord(mPrimaryKey, elementId);
            mDataFieldList.put(elementId, df);
        }

        return df;
    }

    public boolean isDownloadedFromServer() {
        return mIsDownloadedFromServer;
    }

    public void setIsDownloadedFromServer(boolean isDownloadedFromServer) {
        if (mIsDownloadedFromServer == isDownloadedFromServer) return;

        mIsDirty = true;
        this.mIsDownloadedFromServer = isDownloadedFromServer;
    }

    public boolean isDraft() {
        return mIsDraft;
    }

    public void setIsDraft(boolean isDraft) {
        if (mIsDraft == isDraft) return;

        mIsDirty = true;
        this.mIsDraft = isDraft;
    }

    public boolean isLookup() {
        return mIsLookup;
    }

    public void setIsLookup(boolean isLookup) {
        if (mIsLookup == isLookup) return;

        mIsDirty = true;
        this.mIsLookup = isLookup;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public String getJavascriptState() {
        return mJavascriptState;
    }

    /**
     * When the current state is null, any call marks the record dirty, even one passing null.
     */
    public void setJavascriptState(String javascriptState) {
        if (mJavascriptState == null || !mJavascriptState.equals(javascriptState)) {
            mIsDirty = true;
            mJavascriptState = javascriptState;
        }
    }

    public Date getModifiedDate() {
        return mModifiedDate;
    }

    public void setModifiedDate(Date date) {
        if (mModifiedDate != null || date != null) {
            if (mModifiedDate == null || !mModifiedDate.equals(date)) {
                mIsDirty = true;
                mModifiedDate = date;
            }
        }
    }

    public ZCLocation getModifiedLocation() {
        return mModifiedLocation;
    }

    public void setModifiedLocation(ZCLocation location) {
        if (!(mModifiedLocation == null && location == null)) {
            mIsDirty = true;
            mModifiedLocation = location;
        }
    }

    public long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        if (mParentId == parentId) return;

        mIsDirty = true;
        mParentId = parentId;
    }

    public long getParentServerId() {
        return mParentServerId;
    }

    public void setParentServerId(long parentServerId) {
        if (mParentServerId == parentServerId) return;

        mIsDirty = true;
        mParentServerId = parentServerId;
    }

    public long getParentElementId() {
        return mParentElementId;
    }

    public void setParentElementId(long parentElementId) {
        if (mParentElementId == parentElementId) return;

        mIsDirty = true;
        mParentElementId = parentElementId;
    }

    public long getPrimaryKey() {
        return mPrimaryKey;
    }

    public String getName() {
        return mName;
    }

    /**
     * Does not mark the record dirty, so a new name is written only when some other change
     * triggers a save.
     */
    public void setName(String name) {
        this.mName = name;
    }

    public long getServerId() {
        return mServerId;
    }

    public void setServerId(long serverId) {
        if (mServerId == serverId) return;

        mIsDirty = true;
        mServerId = serverId;
    }

    public long getPageId() {
        return mPageId;
    }

    /**
     * Does not mark the record dirty and does not reset a page already cached by getPage.
     */
    public void setPageId(long pageId) {
        this.mPageId = pageId;
    }

    /**
     * Loads the page once from mPageId and keeps it; records built by the list helpers already
     * share their caller's page.
     */
    public ZCPage getPage() {
        if (mPage == null) {
            mPage = new ZCPage(mPageId);
            mPage.load();
        }

        return mPage;
    }

    public void setPage(ZCPage page) {
        mPage = page;
    }

    public int getUploadStatus() {
        return mUploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        if (mUploadStatus == uploadStatus) return;

        mIsDirty = true;
        mUploadStatus = uploadStatus;
    }

    /**
     * Inserts a row with only NAME and CREATED_DATE and keeps the id the insert returns. Marking
     * the record loaded stops a later load() from replacing in-memory values with this mostly
     * empty row. The record is not marked dirty, so a setter must change something before save
     * writes the remaining columns.
     */
    public void insertIntoDatabase() {
        mCreatedDate = Calendar.getInstance().getTime();

        SQLiteDatabase database = EMApplication.getWriteableDatabase();

        ContentValues values = new ContentValues(2);
        values.put("NAME", mName);
        // For example, 90000 ms is stored as 90.
        values.put("CREATED_DATE", mCreatedDate.getTime() / 1000); // dates are stored by sqlite in seconds, but java date in milliseconds

        mPrimaryKey = database.insert("ZCDataRecord", "NAME", values);
        mIsLoaded = true;
    }

    /**
     * Makes sure zcFormula is set even when the record is already loaded. Columns are read by
     * position, so the projection order must match the indexes below. When no row matches, the
     * fields keep their values but the record is still marked loaded and clean.
     */
    public void load() {
        if (zcFormula == null) {
            zcFormula = ZCFormula.getInstance();
        }
        if (mIsLoaded) return;

        SQLiteDatabase database = EMApplication.getDatabase();
        Cursor cursor = database.query("ZCDataRecord",
                new String[]{"ID", "PAGE_ID", "CREATED_DATE", "MODIFIED_DATE", "NAME", "UPLOADSTATUS",
                        "IS_DRAFT", "CREATED_LOCATION", "MODIFIED_LOCATION", "PARENT_ID",
                        "PARENT_SERVER_ID", "PARENT_ELEMENT_ID", "SERVER_ID", "IS_FROM_SERVER",
                        "IS_LOOKUP", "JAVASCRIPT_STATE"},
                "ID=?",
                new String[]{Long.toString(mPrimaryKey)},
                null, null, null
        );

        try {
            if (cursor.moveToFirst()) {
                mPageId = cursor.getInt(1);
                mCreatedDate = new Date(cursor.getLong(2) * 1000); // dates are stored by sqlite in seconds, but Date in milliseconds
                mModifiedDate = new Date(cursor.getLong(3) * 1000); // dates are stored by sqlite in seconds, but Date in milliseconds
                mName = cursor.getString(4);
                mUploadStatus = cursor.getInt(5);
                mIsDraft = (cursor.getInt(6) == 1);
                mCreatedLocation = new ZCLocation(cursor.getString(7));
                mModifiedLocation = new ZCLocation(cursor.getString(8));
                mParentId = cursor.getInt(9);
                mParentServerId = cursor.getInt(10);
                mParentElementId = cursor.getInt(11);
                mServerId = cursor.getInt(12);
                mIsDownloadedFromServer = (cursor.getInt(13) == 1);
                mIsLookup = (cursor.getInt(14) == 1);
                mJavascriptState = cursor.getString(15);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // A load discards pending changes and clears the field cache, so values are read fresh
        // after every load.
        mIsLoaded = true;
        mIsDirty = false;

        mDataFieldList = new HashMap<Long, ZCDataField>();
    }

    /**
     * Fills the record from a cursor the caller provides, which must use the same sixteen-column
     * order as load's projection. Only its first row is read, the cursor is closed here, and
     * mIsLoaded is not checked first.
     */
    public void processData(Cursor cursor) {
        if (zcFormula == null) {
            zcFormula = ZCFormula.getInstance();
        }

        try {
            if (cursor.moveToFirst()) {
                mPageId = cursor.getInt(1);
                mCreatedDate = new Date(cursor.getLong(2) * 1000); // dates are stored by sqlite in seconds, but Date in milliseconds
                mModifiedDate = new Date(cursor.getLong(3) * 1000); // dates are stored by sqlite in seconds, but Date in milliseconds
                mName = cursor.getString(4);
                mUploadStatus = cursor.getInt(5);
                mIsDraft = (cursor.getInt(6) == 1);
                mCreatedLocation = new ZCLocation(cursor.getString(7));
                mModifiedLocation = new ZCLocation(cursor.getString(8));
                mParentId = cursor.getInt(9);
                mParentServerId = cursor.getInt(10);
                mParentElementId = cursor.getInt(11);
                mServerId = cursor.getInt(12);
                mIsDownloadedFromServer = (cursor.getInt(13) == 1);
                mIsLookup = (cursor.getInt(14) == 1);
                mJavascriptState = cursor.getString(15);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        mIsLoaded = true;
        mIsDirty = false;

        mDataFieldList = new HashMap<Long, ZCDataField>();
    }

    /**
     * Stamps MODIFIED_DATE with the current time.
     */
    public void save() {
        saveIgnoreModifiedDate(true);
    }

    /**
     * True stores the current time as MODIFIED_DATE; false keeps mModifiedDate, which must then be
     * non-null, as must mCreatedDate. The UPDATE needs an existing row, so insertIntoDatabase must
     * come first. Null locations are stored as empty strings.
     */
    public void saveIgnoreModifiedDate(boolean hasBeenModified) {
        if (mIsDirty) {
            SQLiteDatabase database = EMApplication.getWriteableDatabase();
            ContentValues values = new ContentValues(34);

            values.put("PAGE_ID", mPageId);
            values.put("CREATED_DATE", mCreatedDate.getTime() / 1000); // dates are stored by sqlite in seconds, but java date in milliseconds
            if (hasBeenModified) {
                values.put("MODIFIED_DATE", new Date().getTime() / 1000); // dates are stored by sqlite in seconds, but java date in milliseconds
            } else {
                values.put("MODIFIED_DATE", mModifiedDate.getTime() / 1000); // dates are stored by sqlite in seconds, but java date in milliseconds
            }
            values.put("NAME", mName);
            values.put("UPLOADSTATUS", mUploadStatus);
            values.put("IS_DRAFT", mIsDraft);
            values.put("CREATED_LOCATION", mCreatedLocation != null ? mCreatedLocation.getLocationStr() : "");
            values.put("MODIFIED_LOCATION", mModifiedLocation != null ? mModifiedLocation.getLocationStr() : "");
            values.put("PARENT_ID", mParentId);
            values.put("PARENT_SERVER_ID", mParentServerId);
            values.put("PARENT_ELEMENT_ID", mParentElementId);
            values.put("SERVER_ID", mServerId);
            values.put("IS_FROM_SERVER", mIsDownloadedFromServer);
            values.put("IS_LOOKUP", mIsLookup);
            values.put("JAVASCRIPT_STATE", mJavascriptState);

            database.update("ZCDataRecord", values, "ID=?", new String[]{Long.toString(mPrimaryKey)});

            mIsDirty = false;
        }

        // Runs even when nothing was written, so the next load() reads the row again and clears
        // the field cache.
        mIsLoaded = false;
    }

    /**
     * True when any ZCRecordPostProcessing row refers to this record; deleteFromDatabase then
     * refuses to delete.
     */
    private boolean recordHasEntriesInPostProcessing() {
        String[] columns = new String[]{"RECORD_ID"};
        String table = "ZCRecordPostProcessing";
        String where = "RECORD_ID=?";
        String[] whereArgs = { String.valueOf(mPrimaryKey) };

        boolean returnValue = false;

        SQLiteDatabase database = EMApplication.getDatabase();
        Cursor cursor = database.query(table, columns, where, whereArgs, null, null, null);

        if (cursor.moveToFirst()) {
            returnValue = true;
        }

        cursor.close();

        return returnValue;
    }

    public int getmInternalIndex() {
        return mInternalIndex;
    }

    public void setmInternalIndex(int mInternalIndex) {
        this.mInternalIndex = mInternalIndex;
    }

    /**
     * Both records are loaded before their fields are read. Each entry of the page's sort list is
     * an element id, positive for ascending and negative for descending; with [5, -7], field 5 is
     * compared ascending and, on a tie, field 7 descending. The first non-zero result decides. The
     * sort list comes from this record's page only.
     */
    @Override
    public int compareTo(ZCDataRecord another) {
        if (another == null)
            return 1;

        load();
        another.load();

        long[] sortFieldElementIdList = getPage().getSortFieldElementIdList();
        for (int i = 0; i < sortFieldElementIdList.length; i++) {
            boolean isFieldAscendingSort = sortFieldElementIdList[i] > 0;
            long sortFieldElementId = isFieldAscendingSort ? sortFieldElementIdList[i] : -sortFieldElementIdList[i];

            ZCDataField leftDataField = getDataField(sortFieldElementId);
            ZCDataField rightDataField = another.getDataField(sortFieldElementId);
            int cmp;

            // A missing left field ties with a missing right field and otherwise sorts first; a
            // present left field delegates to ZCDataField.compareTo, even when the right field is
            // null.
            if (leftDataField == null) {
                cmp = rightDataField == null ? 0 : -1;
            } else {
                cmp = leftDataField.compareTo(rightDataField);
            }

            if (cmp != 0) {
                return isFieldAscendingSort ? cmp : -cmp;
            }
        }

        // The sort fields aren't helping out, sort by row id
        return Long.compare(mPrimaryKey, another.getPrimaryKey());
    }

    /**
     * Inserts the row with the given id instead of letting the database assign one. mPrimaryKey
     * takes the argument whatever the insert returns, and a null id fails when it is unboxed into
     * the long field. As in the other insert, the record is marked loaded but not dirty.
     */
    public void insertIntoDatabase(Long id) {
        mCreatedDate = Calendar.getInstance().getTime();
        mPrimaryKey = id;

        SQLiteDatabase database = EMApplication.getWriteableDatabase();

        ContentValues values = new ContentValues();
        values.put("NAME", mName);
        values.put("CREATED_DATE", mCreatedDate.getTime() / 1000); // dates are stored by sqlite in seconds, but java date in milliseconds
        values.put("ID", String.valueOf(id));

        database.insert("ZCDataRecord", "NAME", values);
        mIsLoaded = true;
    }

    @Override
    public String toString() {
        return "ZCDataRecord{" +
                "mPrimaryKey=" + mPrimaryKey +
                ", mName='" + mName + '\'' +
                ", mCreatedDate=" + mCreatedDate +
                ", mModifiedDate=" + mModifiedDate +
                ", mCreatedLocation=" + mCreatedLocation +
                ", mModifiedLocation=" + mModifiedLocation +
                ", mUploadStatus=" + mUploadStatus +
                ", mIsDraft=" + mIsDraft +
                ", mParentId=" + mParentId +
                ", mParentPageId=" + mParentPageId +
                ", mParentServerId=" + mParentServerId +
                ", mParentElementId=" + mParentElementId +
                ", mServerId=" + mServerId +
                ", mIsDownloadedFromServer=" + mIsDownloadedFromServer +
                ", mIsLookup=" + mIsLookup +
                ", mJavascriptState='" + mJavascriptState + '\'' +
                ", mPageId=" + mPageId +
                '}';
    }

    /**
     * Compares the stored columns and the parent page id, but not the cached page, the field
     * cache, the loaded and dirty flags or the internal index. Two instances of the same row are
     * equal only when both hold the same values, for example when both have been loaded.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ZCDataRecord.class != o.getClass()) return false;

        ZCDataRecord that = (ZCDataRecord) o;

        return mPrimaryKey == that.mPrimaryKey &&
                mUploadStatus == that.mUploadStatus &&
                mIsDraft == that.mIsDraft &&
                mParentId == that.mParentId &&
                mParentServerId == that.mParentServerId &&
                mParentElementId == that.mParentElementId &&
                mServerId == that.mServerId &&
                mIsDownloadedFromServer == that.mIsDownloadedFromServer &&
                mIsLookup == that.mIsLookup &&
                mPageId == that.mPageId &&
                mParentPageId == that.mParentPageId &&
                Objects.equals(mName, that.mName) &&
                Objects.equals(mCreatedDate, that.mCreatedDate) &&
                Objects.equals(mModifiedDate, that.mModifiedDate) &&
                Objects.equals(mCreatedLocation, that.mCreatedLocation) &&
                Objects.equals(mModifiedLocation, that.mModifiedLocation) &&
                Objects.equals(mJavascriptState, that.mJavascriptState);
    }
}
