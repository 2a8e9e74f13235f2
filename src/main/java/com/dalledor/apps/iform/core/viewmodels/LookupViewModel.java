/*
 * Holds a lifecycle-aware, paged list of lookup records for a UI. The constructor first recreates
 * the query's temporary table in the writable database. It then builds a LivePagedListBuilder over
 * a LookupDataSourceFactory, with pages of 50, an initial load of 100 and no placeholders.
 * updateData swaps the factory's query and invalidates the current data source, so the observed
 * list reloads.
 */
package com.dalledor.apps.iform.core.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.datasource.LookupDataSourceFactory;
import com.dalledor.apps.iform.core.datasource.LookupQuery;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class LookupViewModel extends ViewModel {
    private LookupDataSourceFactory mLookupDataSourceFactory;
    private LiveData<PagedList<ZCDataRecord>> mRecordsPagedList;

    public LookupViewModel(LookupQuery query, List<Long> recordIds) {
        SQLiteDatabase database = EMApplication.getWriteableDatabase();
        // The drop comes first so that the build statement always starts with no table of that
        // name, even if an earlier instance left one behind.
        database.execSQL("DROP TABLE IF EXISTS " + query.getTempTableName());
        database.execSQL(query.buildTempLookupTableStatement());

        mLookupDataSourceFactory = new LookupDataSourceFactory(query, recordIds);
        mLookupDataSourceFactory.getLookupDataSourceMutableLiveData();
        PagedList.Config pagedListConfig =
                (new PagedList.Config.Builder())
                        .setEnablePlaceholders(false)
                        .setPageSize(50)
                        .setInitialLoadSizeHint(100)
                        .build();

        // Observers of this LiveData get a new PagedList each time the data source is invalidated.
        mRecordsPagedList =
                (new LivePagedListBuilder(mLookupDataSourceFactory, pagedListConfig)).build();
    }

    public LiveData<PagedList<ZCDataRecord>> getRecordsPagedList() {
        return mRecordsPagedList;
    }

    public void invalidateDataSource() {
        mLookupDataSourceFactory.invalidateDataSource();
    }

    /**
     * Only the factory's query changes here. The temporary table built in the constructor is not
     * rebuilt for the new query.
     */
    public void updateData(LookupQuery query) {
        mLookupDataSourceFactory.setQuery(query);
        invalidateDataSource();
    }
}
