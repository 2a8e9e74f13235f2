/*
 * Puts an anonymous OnDebouncedItemClickListener on a plain ListView and counts calls to
 * onDebouncedItemClick. Two taps in a row give one call, and a tap after a one-second pause gets
 * through, so the debounce window is under one second.
 */
package com.dalledor.apps.iform.core.util;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The item taps of the forms list, the record editor's rows and the map callout's records.
 */
@RunWith(RobolectricTestRunner.class)
public class OnDebouncedItemClickListenerTest {

    @Test
    public void aQuickSecondTapIsDroppedAndALaterOnePassedOn() {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous class change the count.
        int[] taps = {0};
        list.setOnItemClickListener(new OnDebouncedItemClickListener() {
            @Override
            public void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id) {
                taps[0]++;
            }
        });
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0);
        assertEquals(1, taps[0]);

        // Under Robolectric this moves the clock forward one second instead of blocking.
        SystemClock.sleep(1000);
        list.performItemClick(null, 0, 0);
        assertEquals(2, taps[0]);
    }
}
