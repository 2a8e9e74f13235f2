/*
 * Checks that the script-side option object counts a chosen key only in the subform row it was
 * created for, even when that row's index has two digits. Each test gets a fresh database holding
 * one element row. The object is built under the iformbuilder scope before scripts call count.
 */
package com.dalledor.apps.iform.core.ScriptableObjects;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.data.ZCFormula;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * The option counter that forms call from their scripts, set up as PageEditController does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EMApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // one sandbox with the app's server tests
public class OptionCountTest {

    @Before
    public void openDatabase() {
        ((EMApplication) RuntimeEnvironment.getApplication()).openDatabase(true);
        // An element on page 9 named condition, matching the page and the field name the test
        // later passes to count.
        ContentValues element = new ContentValues();
        element.put("ID", 90);
        element.put("PAGE_ID", 9);
        element.put("NAME", "condition");
        element.put("DATA_TYPE", 7);
        EMApplication.getWriteableDatabase().insert("ZCElement", null, element);
    }

    @After
    public void closeDatabase() {
        ((EMApplication) RuntimeEnvironment.getApplication()).closeDatabase();
    }

    @Test
    public void countsTheChosenKeyInASubformRowPastTheTenth() {
        ZCFormula formula = ZCFormula.getInstance();
        // Builds thirteen rows: index 12 holds good, and indexes 0 to 11 hold poor.
        formula.eval("var INSPECTION = {items: []};"
                + "for (var i = 0; i < 13; i++) INSPECTION.items.push({ZCDisplayKey_condition: i == 12 ? 'good' : 'poor'});");
        Scriptable iformbuilder = (Scriptable) formula.getObject("iformbuilder", formula.getGlobalScope());
        // The arguments are 9, the element's page, and the path of row 12.
        formula.createNewObject(option.class, "option", iformbuilder, new Object[]{9L, "INSPECTION.items[12]"});

        // Row 12 gives one good. A count of zero for poor shows that the twelve poor rows outside
        // the path are not counted.
        assertEquals(1, ((Number) formula.eval("iformbuilder.option.count(9, 'good', ['condition'])")).intValue());
        assertEquals(0, ((Number) formula.eval("iformbuilder.option.count(9, 'poor', ['condition'])")).intValue());
    }
}
