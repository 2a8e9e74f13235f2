package com.dalledor.apps.iform.core.util;

import android.view.View;
import android.widget.AdapterView;

/**
 * Abstract click listener that passes every item click straight through to onDebouncedItemClick.
 */
public abstract class OnDebouncedItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onDebouncedItemClick(parent, view, position, id);
    }

    /**
     * Override this as usual instead of {@link AdapterView.OnItemClickListener#onItemClick(AdapterView, View, int, long)}
     * This listener forwards the calls.
     */
    public abstract void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id) ;
}
