/*
 * ViewModel factory that passes a lookup query and record ids into LookupViewModel, which has no
 * no-argument constructor. It ignores the requested class and always builds LookupViewModel,
 * casting it unchecked to T.
 */
package com.dalledor.apps.iform.core.viewmodels;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.dalledor.apps.iform.core.datasource.LookupQuery;

import java.util.List;

public class LookupViewModelFactory implements ViewModelProvider.Factory {
    private LookupQuery mQuery;
	private List<Long> mElementIds;

    public LookupViewModelFactory(LookupQuery query, List<Long> recordIds) {
        super();
        mQuery = query;
		mElementIds = recordIds;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is never inspected, so this factory only suits requests for LookupViewModel.
        return (T) new LookupViewModel(mQuery, mElementIds);
    }
}
