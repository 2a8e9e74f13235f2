/*
 * Builds a new LookupDataSource over the writable database on each create() call, keeps the latest
 * one so it can be invalidated, and publishes it through LiveData with postValue, which may be
 * called off the main thread.
 */
package com.dalledor.apps.iform.core.datasource;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.dalledor.apps.iform.core.EMApplication;

import java.util.List;

public class LookupDataSourceFactory extends DataSource.Factory {

    private LookupDataSource mLookupDataSource;
    private LookupQuery mQuery;
    private List<Long> mElementIds;
    private MutableLiveData<LookupDataSource> mLookupDataSourceMutableLiveData = new MutableLiveData<>();

    public LookupDataSourceFactory(LookupQuery query, List<Long> elementIds) {
        mQuery = query;
        mElementIds = elementIds;
    }

    @Override
    public DataSource create() {
        mLookupDataSource = new LookupDataSource(EMApplication.getWriteableDatabase(), mQuery, mElementIds);
        mLookupDataSourceMutableLiveData.postValue(mLookupDataSource);

        return mLookupDataSource;
    }

    public MutableLiveData<LookupDataSource> getLookupDataSourceMutableLiveData() {
        return mLookupDataSourceMutableLiveData;
    }

    public void invalidateDataSource() {
        if (mLookupDataSource != null) {
            mLookupDataSource.invalidate();
        }
    }

    /**
     * The current data source keeps its old query; the new one is used only by sources built by
     * later create() calls.
     */
    public void setQuery(LookupQuery query) {
        mQuery = query;
    }
}
