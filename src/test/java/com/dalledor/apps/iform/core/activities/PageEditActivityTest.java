/*
 * Builds a form page with three elements directly in the database, opens the record editor on a
 * new record for it under Robolectric, works two of its rows and submits the page. Before each
 * test, form() reopens the application database and writes one ZCPage row and three ZCElement rows
 * through element(); closeDatabase() shuts it again afterwards. The assertions read the result
 * back through ZCDataRecord and ZCDataField, so what the editor saved is checked from the database
 * rather than from the screen.
 */
package com.dalledor.apps.iform.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.widget.TimerListViewItem;
import com.dalledor.apps.iform.core.widget.ToggleListViewItem;
import com.dalledor.apps.iform.core.widget.ZCListViewItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A new record of a form with a text, a toggle and a timer element: each gets its row, the toggle
 * and the timer are used in their rows, and Done stores the record with the toggle's answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EMApplication.class)
public class PageEditActivityTest {

    private static final long PAGE_ID = 7;

    /**
     * Inserts one ZCElement row on PAGE_ID. sortOrder places it in the editor's list, so the three
     * calls in form() put Site, Running and Downtime at list positions 0, 1 and 2.
     */
    private static void element(long id, String name, String label, int type, int sortOrder) {
        ContentValues element = new ContentValues();
        element.put("ID", id);
        element.put("PAGE_ID", PAGE_ID);
        element.put("NAME", name);
        element.put("LABEL", label);
        element.put("DATA_TYPE", type);
        element.put("SORT_ORDER", sortOrder);
        EMApplication.getWriteableDatabase().insert("ZCElement", null, element);
    }

    @Before
    public void form() {
        ((EMApplication) RuntimeEnvironment.getApplication()).openDatabase(true);
        ContentValues page = new ContentValues();
        page.put("ID", PAGE_ID);
        page.put("NAME", "pumps");
        EMApplication.getWriteableDatabase().insert("ZCPage", null, page);
        element(70, "site", "Site", 1, 0);
        element(71, "running", "Running", 6, 1);
        element(72, "downtime", "Downtime", 47, 2);
    }

    /**
     * Closed after every test, and each test reopens it in form() before inserting its rows.
     */
    @After
    public void closeDatabase() {
        ((EMApplication) RuntimeEnvironment.getApplication()).closeDatabase();
    }

    @Test
    public void rowsAreUsedAndDoneStoresTheRecord() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageEditActivity.class)
                .putExtra("PageId", PAGE_ID)
                .putExtra("RecordId", -1L)
                .putExtra("ParentNamePath", "pumps");
        ActivityController<PageEditActivity> controller = Robolectric.buildActivity(PageEditActivity.class, intent);
        // The theme is set on the controller's unstarted activity so that it is in place before
        // setup() runs onCreate and inflates the layout.
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        PageEditActivity activity = controller.setup().get();
        // Runs the main looper's queued work so that the list has laid out its rows before
        // getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(android.R.id.list);
        ZCListViewItem text = (ZCListViewItem) list.getChildAt(0);
        assertEquals("Site", ((TextView) text.findViewById(R.id.element_label)).getText().toString());
        // These casts fail the test unless the elements sorted second and third are drawn as a
        // toggle row and a timer row.
        ToggleListViewItem toggle = (ToggleListViewItem) list.getChildAt(1);
        TimerListViewItem timer = (TimerListViewItem) list.getChildAt(2);

        ((CompoundButton) toggle.findViewById(R.id.element_toggle)).performClick();
        // Two taps on the timer row; the checks below read only the toggle's stored answer.
        timer.performClick();
        timer.performClick();

        // Submitting saves the record and its fields and then finishes the screen; the last
        // assertion checks the finish.
        activity.submitPage(list);

        List<Long> records = ZCDataRecord.getRecordIdsForPageId(PAGE_ID);
        assertEquals(1, records.size());
        // 71 is the toggle element's id from form(). After one click its answer is 1. It is read
        // as a Number and compared as a double with zero tolerance, so a stored integer 1 and a
        // stored 1.0 both pass.
        ZCDataField running = ZCDataField.getDataFieldForRecord(records.get(0), 71);
        running.load();
        assertEquals(1.0, ((Number) running.getValue()).doubleValue(), 0);
        assertTrue(activity.isFinishing());
    }
}
