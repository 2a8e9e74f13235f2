package com.dalledor.apps.iform.core.util;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * Abstract click listener that passes an item click on to onDebouncedItemClick, unless it comes
 * within 500 ms of the last click passed on.
 */
public abstract class OnDebouncedItemClickListener implements AdapterView.OnItemClickListener {

    private static final long MINIMUM_CLICK_INTERVAL = 500;
    private long mLastClickTime = -MINIMUM_CLICK_INTERVAL;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime < MINIMUM_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = now;
        onDebouncedItemClick(parent, view, position, id);
    }

    /**
     * Override this as usual instead of {@link AdapterView.OnItemClickListener#onItemClick(AdapterView, View, int, long)}
     * This listener forwards the calls.
     */
    public abstract void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id) ;
}
