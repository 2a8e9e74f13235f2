/*
 * Pages lookup rows from a SQLite query into ZCDataRecord objects, with one blank record fixed at
 * page position 0 ahead of the query rows. Page position p maps to query row offset p - 1, so the
 * count adds one, the initial load reads one row back, and range loads shift their start down by
 * one before the query runs with LIMIT offset,count.
 */
package com.dalledor.apps.iform.core.datasource;

import android.database.Cursor;

import androidx.annotation.NonNull;

import com.dalledor.apps.iform.core.data.ZCDataRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class LookupDataSource extends SqliteDataSource<ZCDataRecord> {

    private LookupQuery mLookupQuery;
    /**
     * Element ids requested on every converted record through getDataField; the returned fields
     * are not kept here.
     */
    private List<Long> mElementIds;

    public LookupDataSource(SQLiteDatabase database, LookupQuery query, List<Long> ids) {
        super(database, query);
        mLookupQuery = query;
        mElementIds = ids;
    }

    @Override
    public List<ZCDataRecord> convertRows(Cursor cursor) {
        List<ZCDataRecord> zcDataRecordList = new ArrayList<>();
        while (cursor.moveToNext()) {
           int recId = cursor.getInt(cursor.getColumnIndex("RECORD_ID"));
           ZCDataRecord zcDataRecord = new ZCDataRecord(recId);
           zcDataRecord.load();
           for (Long eleId : mElementIds) {
               zcDataRecord.getDataField(eleId);
           }
           zcDataRecordList.add(zcDataRecord);
        }

        return zcDataRecordList;
    }

    @Override
    public int countItems() {
        // LIMIT 0,-1 binds offset 0 and a negative count, which SQLite treats as no limit, so the
        // count covers every row matching the current search.
        String countQuery = "SELECT COUNT(*) FROM (" +  mLookupQuery.buildQuery() + ")";
        String[] args = new String[]{
                String.valueOf(0),
                String.valueOf(-1)
        };

        Cursor cursor = getDatabase().rawQuery(countQuery, args);
        try {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            // One is added for the blank record at position 0: three matching rows give a count of
            // 4.
            return cursor.getInt(0) + 1;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<ZCDataRecord> callback) {
        int totalCount = countItems();
        if (totalCount == 0) {
            callback.onResult(Collections.<ZCDataRecord>emptyList(), 0, 0);
            return;
        }

        int position = computeInitialLoadPosition(params, totalCount);
        int loadSize = computeInitialLoadSize(params, position, totalCount);

        // Page positions sit one row past the query rows, so a later start reads one row back.
        List<ZCDataRecord> list = loadRange(Math.max(position - 1, 0), loadSize);
        ZCDataRecord blankRecord = new ZCDataRecord(-1L);
        // At position 0 the blank record is added after loading, so the list holds loadSize + 1
        // entries that begin at the blank option.
        if (position == 0) {
            list.add(0, blankRecord); // we place the blank option at the top
        }

        if (list != null) {
            callback.onResult(list, position);
        } else {
            invalidate();
        }
    }

    @Override
    public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<ZCDataRecord> callback) {
        // Page positions are one past query offsets because of the blank record, so a range
        // starting at page position 40 reaches the superclass as start 39.
        super.loadRange(new LoadRangeParams(params.startPosition - 1, params.loadSize), callback);
    }

    @Override
    public List<ZCDataRecord> loadRange(int startPosition, int loadCount) {
        // The query ends in LIMIT ?,?, so the two bound values are the row offset and the row
        // count; the cursor is closed in finally even when conversion throws.
        String sqlQuery = mLookupQuery.buildQuery();
        String[] args = new String[]{
                String.valueOf(startPosition),
                String.valueOf(loadCount)
        };

        Cursor cursor = getDatabase().rawQuery(sqlQuery, args);

        try {
            return convertRows(cursor);
        } finally {
            cursor.close();
        }
    }
}
