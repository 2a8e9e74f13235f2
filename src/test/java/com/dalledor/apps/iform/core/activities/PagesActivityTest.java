/*
 * Sets up a page with one text element and one saved record, then opens the record list screen for
 * that page under Robolectric. The first test follows the record from its cell in the table to the
 * edit intent that a tap starts, and then through deletion. The second opens the same page as a
 * single sub-form and watches the New record menu item hide and show as the page's record count
 * moves between one and zero. saveRecord() is shared by setup and the second test, and mRecordId
 * keeps the key of the record it saved last.
 */
package com.dalledor.apps.iform.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The record list of a form: its records show in the table, a tap opens the record for editing,
 * and deleting all records empties the list. A single sub-form offers New record only while it
 * has no record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EMApplication.class)
public class PagesActivityTest {

    private static final long PAGE_ID = 7;
    private static final long ELEMENT_ID = 70;
    /**
     * Primary key of the record saveRecord() stored last; the tap test compares the edit intent's
     * RecordId with it.
     */
    private long mRecordId;

    @Before
    public void formWithOneRecord() {
        ((EMApplication) RuntimeEnvironment.getApplication()).openDatabase(true);
        ContentValues page = new ContentValues();
        page.put("ID", PAGE_ID);
        page.put("NAME", "pumps");
        EMApplication.getWriteableDatabase().insert("ZCPage", null, page);
        ContentValues element = new ContentValues();
        element.put("ID", ELEMENT_ID);
        element.put("PAGE_ID", PAGE_ID);
        element.put("NAME", "site");
        element.put("DATA_TYPE", 1);
        EMApplication.getWriteableDatabase().insert("ZCElement", null, element);
        saveRecord();
    }

    /** Saves a record of the form as the record editor does. */
    private void saveRecord() {
        // The row is inserted first so that it gets a primary key; only then is it filled and
        // saved. The field row is tied to the page, the element and that key, so the list shows
        // "pump 4" in the record's first cell.
        ZCDataRecord record = new ZCDataRecord(-1L);
        record.insertIntoDatabase();
        record.setPageId(PAGE_ID);
        record.setCreatedLocation(new ZCLocation());
        record.save();
        mRecordId = record.getPrimaryKey();
        ZCDataField field = new ZCDataField();
        field.insertIntoDatabase();
        field.setPageId(PAGE_ID);
        field.setElementId(ELEMENT_ID);
        field.setRecordId(mRecordId);
        field.setValue("pump 4");
        field.save();
    }

    @After
    public void closeDatabase() {
        ((EMApplication) RuntimeEnvironment.getApplication()).closeDatabase();
    }

    @Test
    public void recordIsListedOpenedAndDeleted() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PagesActivity.class)
                .putExtra("PageId", PAGE_ID)
                .putExtra("FormName", "Pumps");
        ActivityController<PagesActivity> controller = Robolectric.buildActivity(PagesActivity.class, intent);
        // The theme that the manifest gives the app's screens, which bring their own toolbar.
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        PagesActivity activity = controller.setup().get();

        RecyclerView records = activity.findViewById(R.id.rv_records);
        // The adapter holds one item beyond the records. With one record the count is 2 and the
        // record sits at position 1; after the delete below the count drops to 1.
        assertEquals(2, records.getAdapter().getItemCount());
        // Each record row holds its own RecyclerView of field cells, and cell 0 shows the value of
        // the page's only element.
        RecyclerView cells = records.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rv_data_fields);
        TextView cell = cells.getChildAt(0).findViewById(R.id.tv_data_field);
        assertEquals("pump 4", cell.getText().toString());

        cells.getChildAt(0).performClick();
        // The tap starts the editor rather than running it here, so the intent is taken from the
        // shadow's queue of started activities.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(mRecordId, edit.getLongExtra("RecordId", 0));
        // ParentNamePath carries the page's NAME from the ZCPage row, not the FormName extra this
        // screen was given.
        assertEquals("pumps", edit.getStringExtra("ParentNamePath"));

        // This call removes the page's records from both the adapter and the database, as the next
        // two assertions show.
        activity.onDeleteRecord(500, PAGE_ID);
        assertEquals(1, records.getAdapter().getItemCount());
        assertTrue(ZCDataRecord.getRecordIdsForPageId(PAGE_ID).isEmpty());
    }

    @Test
    public void aSingleSubFormOffersANewRecordOnlyWhileItHasNone() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PagesActivity.class)
                .putExtra("PageId", PAGE_ID)
                .putExtra("isSubform", true);
        ActivityController<PagesActivity> controller = Robolectric.buildActivity(PagesActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        PagesActivity activity = controller.setup().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // Menu item 1 is New record. It is hidden while the sub-form already holds its one record,
        // and the looper is idled first so that queued menu updates have run.
        assertFalse(menu.findItem(1).isVisible());

        // With the only record deleted, the item must show again once the queued menu update runs.
        activity.onDeleteRecord(500, PAGE_ID);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.findItem(1).isVisible());

        // Clicking New record starts the editor. saveRecord() then writes the record the editor
        // would have saved, and the RESULT_OK result makes the screen count the page's records
        // again, which hides the item once more.
        shadowOf(activity).clickMenuItem(1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        saveRecord();
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.findItem(1).isVisible());
    }
}
