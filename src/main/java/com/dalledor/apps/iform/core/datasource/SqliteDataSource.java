package com.dalledor.apps.iform.core.datasource;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.paging.PositionalDataSource;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Positional paging over a query on the app database (the subclass keeps its query); subclasses count the rows, load a range and
 * turn cursor rows into items.
 */
public abstract class SqliteDataSource<T> extends PositionalDataSource<T> {

    private final SQLiteDatabase mDatabase;

    public SqliteDataSource(SQLiteDatabase database, Query query) {
        mDatabase = database;
    }

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    public abstract List<T> convertRows(Cursor cursor);

    public abstract int countItems();

    public abstract List<T> loadRange(int startPosition, int loadCount);

    @Override
    public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<T> callback) {
        callback.onResult(loadRange(params.startPosition, params.loadSize));
    }
}
