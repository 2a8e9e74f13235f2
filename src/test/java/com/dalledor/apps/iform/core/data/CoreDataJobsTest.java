/*
 * Exercises the data layer on the app's database, which is opened before and closed after each
 * test. Records and their fields are created the way the page controller saves them, then
 * reloaded, cleared, found by value, deleted, duplicated and paged through LookupDataSource. The
 * ZCFormula script engine is also checked directly. Every record belongs to page 7, and the fields
 * mostly belong to element 70. The helpers newRecord, saveField and reload keep the
 * insert-then-save and find-then-load order that each test relies on.
 */
package com.dalledor.apps.iform.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import androidx.paging.PositionalDataSource;
import org.robolectric.RuntimeEnvironment;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.datasource.LookupDataSource;
import com.dalledor.apps.iform.core.datasource.LookupQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * Records, formulas and lookups as the form screens use them, on the app's own database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EMApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // one sandbox with the app's server tests
public class CoreDataJobsTest {

    private static final long PAGE_ID = 7;
    private static final long ELEMENT_ID = 70;

    @Before
    public void openDatabase() {
        ((EMApplication) RuntimeEnvironment.getApplication()).openDatabase(true);
    }

    @After
    public void closeDatabase() {
        ((EMApplication) RuntimeEnvironment.getApplication()).closeDatabase();
    }

    /** Creates a record the way PageEditController.savePageData does. */
    private static ZCDataRecord newRecord() {
        // The row is inserted first so the record has a primary key. The page and an empty created
        // location are then set and saved onto that row.
        ZCDataRecord record = new ZCDataRecord(-1L);
        record.insertIntoDatabase();
        record.setPageId(PAGE_ID);
        record.setCreatedLocation(new ZCLocation());
        record.save();
        return record;
    }

    private static ZCDataField saveField(long recordId, long elementId, Object value) {
        ZCDataField field = new ZCDataField();
        // The field row is inserted before its page, element, record and value are set, and save
        // then writes them to it.
        field.insertIntoDatabase();
        field.setPageId(PAGE_ID);
        field.setElementId(elementId);
        field.setRecordId(recordId);
        field.setValue(value);
        field.save();
        return field;
    }

    private static Object reload(long recordId, long elementId) {
        // A field is found by record and element id and must be loaded before its value is read.
        // The lookup gives null when no such field exists.
        ZCDataField field = ZCDataField.getDataFieldForRecord(recordId, elementId);
        field.load();
        return field.getValue();
    }

    @Test
    public void recordWithFieldsIsSavedReloadedAndDeleted() {
        ZCDataRecord record = newRecord();
        saveField(record.getPrimaryKey(), ELEMENT_ID, "pump 4");
        // A second element holds a double. assertEquals compares boxed objects, so the value must
        // come back as a Double equal to 12.5.
        saveField(record.getPrimaryKey(), ELEMENT_ID + 1, 12.5);

        ZCDataRecord reloaded = new ZCDataRecord(record.getPrimaryKey());
        reloaded.load();
        assertEquals(PAGE_ID, reloaded.getPageId());
        assertEquals("pump 4", reload(record.getPrimaryKey(), ELEMENT_ID));
        assertEquals(12.5, reload(record.getPrimaryKey(), ELEMENT_ID + 1));

        // Deleting the record also removes its fields, as the null field lookup that follows
        // shows.
        assertTrue(reloaded.deleteFromDatabase(null));
        assertNull(ZCDataField.getDataFieldForRecord(record.getPrimaryKey(), ELEMENT_ID));
    }

    @Test
    public void clearedValueIsStoredAsEmpty() {
        ZCDataRecord record = newRecord();
        ZCDataField field = saveField(record.getPrimaryKey(), ELEMENT_ID, "old");
        // The saved field is loaded before its value is cleared. A stored null must then read back
        // as null, not as the old text.
        field.load();
        field.setValue(null);
        field.save();

        assertNull(reload(record.getPrimaryKey(), ELEMENT_ID));
    }

    @Test
    public void dateIsFoundByItsStoredValueAndClearsToEmpty() {
        ZCDataRecord record = newRecord();
        Date visit = new Date(1500000015000L); // a time of day with seconds, in any time zone
        ZCDataField field = saveField(record.getPrimaryKey(), ELEMENT_ID, visit);
        // The record is found by the exact Date held in its field, seconds included.
        assertEquals(record.getPrimaryKey(), ZCDataField.getRecordIdWithLookupData(visit, PAGE_ID, ELEMENT_ID));
        ZCDataRecord dated = newRecord();
        Calendar midnight = Calendar.getInstance();
        midnight.set(2020, Calendar.MARCH, 5, 0, 0, 0); // as a date downloaded from the server is stored
        midnight.set(Calendar.MILLISECOND, 0);
        saveField(dated.getPrimaryKey(), ELEMENT_ID, midnight.getTime());
        // A midnight date on a second record is matched to that record, not to the first.
        assertEquals(dated.getPrimaryKey(), ZCDataField.getRecordIdWithLookupData(midnight.getTime(), PAGE_ID, ELEMENT_ID));

        // Clearing the date field reads back as null, the same as a cleared text.
        field.load();
        field.setValue(null);
        field.save();
        assertNull(reload(record.getPrimaryKey(), ELEMENT_ID));
    }

    @Test
    public void deletingAPageLookupRecordsKeepsTheUsersOwnRecords() {
        ZCDataRecord own = newRecord();
        saveField(own.getPrimaryKey(), ELEMENT_ID, "draft");
        ZCDataRecord lookup = newRecord();
        // The lookup flag is what deleteLookupsForPage selects by, and it is saved before the
        // field is added.
        lookup.setIsLookup(true);
        lookup.save();
        saveField(lookup.getPrimaryKey(), ELEMENT_ID, "from server");

        // Returns the number of records it deleted: one, the lookup record. The user's own record
        // and its field stay.
        assertEquals(1, ZCDataRecord.deleteLookupsForPage(PAGE_ID));
        assertEquals("draft", reload(own.getPrimaryKey(), ELEMENT_ID));
        assertNull(ZCDataField.getDataFieldForRecord(lookup.getPrimaryKey(), ELEMENT_ID));
    }

    @Test
    public void duplicatedRecordKeepsItsFieldsOnThePage() {
        // Writes an element row by hand that ties element 70 to page 7 under the name SITE and
        // data type 1.
        ContentValues element = new ContentValues();
        element.put("ID", ELEMENT_ID);
        element.put("PAGE_ID", PAGE_ID);
        element.put("NAME", "SITE");
        element.put("DATA_TYPE", 1);
        EMApplication.getWriteableDatabase().insert("ZCElement", null, element);
        // Defines an empty PAGE object in the shared formula engine before duplicateRecord is
        // called with that name.
        ZCFormula.getInstance().eval("var PAGE = {};");
        ZCDataRecord record = newRecord();
        saveField(record.getPrimaryKey(), ELEMENT_ID, "copy me");

        record.duplicateRecord("PAGE");

        // The copy is the one page record other than the original. Passing the long key boxes it,
        // so remove(Object) drops the original's id instead of removing by index.
        List<Long> ids = ZCDataRecord.getRecordIdsForPageId(PAGE_ID);
        ids.remove(record.getPrimaryKey());
        assertEquals(1, ids.size());
        ZCDataField copied = ZCDataField.getDataFieldForRecord(ids.get(0), ELEMENT_ID);
        copied.load();
        assertEquals(PAGE_ID, copied.getPageId());
        assertEquals("copy me", copied.getValue());
    }

    @Test
    public void formulaEvaluatesScriptsAndReportsSyntaxErrors() {
        ZCFormula formula = ZCFormula.getInstance();
        // Variables set by one eval stay in the shared instance for later calls. With qty at 4,
        // the script qty * 2.5 gives 10.
        formula.eval("var qty = 4;");

        assertEquals(10.0, formula.evalNumber("qty * 2.5").doubleValue(), 0);
        assertTrue(formula.evalBoolean("qty > 3"));
        // A script with a syntax error surfaces as ZCFormulaException.
        assertThrows(ZCFormulaException.class, () -> formula.eval("qty = ;"));
        // trim_nulls drops null entries only, keeping zeros and empty texts.
        assertEquals(3, formula.evalNumber("iformbuilder.trim_nulls([0, null, '', 5]).length").intValue());
    }

    @Test
    public void lookupQueryIsPagedAfterABlankRow() {
        // Three records on page 7 whose element 70 holds a name, and every name contains the
        // letter a.
        for (String name : Arrays.asList("alpha", "beta", "gamma")) {
            saveField(newRecord().getPrimaryKey(), ELEMENT_ID, name);
        }
        // Maps element 70 to the NAME column of the temporary lookup table that the query builds.
        Map<Long, String> columns = new LinkedHashMap<>();
        columns.put(ELEMENT_ID, "NAME");
        LookupQuery query = new LookupQuery.Builder(PAGE_ID)
                .setLookupElementId(500)
                .setAllElementIdDcnMap(columns)
                .setDisplayElementNames(Collections.singletonList("NAME"))
                .setOrderBy("NAME")
                .build();
        // The temporary table must exist before the data source counts rows or loads from it.
        EMApplication.getWriteableDatabase().execSQL(query.buildTempLookupTableStatement());
        query.setSearchString("a");
        LookupDataSource source = new LookupDataSource(EMApplication.getWriteableDatabase(), query,
                Collections.singletonList(ELEMENT_ID));

        // Four items: the three names that match a, plus one blank row placed ahead of them.
        assertEquals(4, source.countItems());
        List<ZCDataRecord> page = new ArrayList<>();
        // Loads from position 0 with a requested size and page size of 2 and no placeholders.
        // Results may arrive through either onResult form, so both add to page.
        source.loadInitial(new PositionalDataSource.LoadInitialParams(0, 2, 2, false),
                new PositionalDataSource.LoadInitialCallback<ZCDataRecord>() {
                    @Override
                    public void onResult(List<ZCDataRecord> data, int position, int totalCount) {
                        page.addAll(data);
                    }

                    @Override
                    public void onResult(List<ZCDataRecord> data, int position) {
                        page.addAll(data);
                    }
                });
        // The first row is the blank entry, a record with key -1.
        assertEquals(-1L, page.get(0).getPrimaryKey());
        ZCDataField first = page.get(1).getDataField(ELEMENT_ID);
        first.load();
        assertEquals("alpha", first.getValue());
        // Three rows come back although the load asked for 2: the blank row, then two matches
        // starting with alpha in NAME order.
        assertEquals(3, page.size());
    }
}
