/*
 * Follows a form from its tile on the forms list to its info screen and then to its properties
 * screen, checking the name, version and description that the first sync brought in. The server
 * and app come from JobTestBase. Robolectric builds each next screen from the intent the previous
 * screen started.
 */
package com.dalledor.apps.iform.core.activities

import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.main.AppHost
import com.dalledor.apps.iform.main.JobTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

/** A synced form's info and properties, opened from its info button on the forms list. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
class FormInfoJobTest : JobTestBase() {

    @Test
    fun infoAndPropertiesShowTheSyncedForm() {
        val forms = AppHost.signIn(server)
        val grid = forms.findViewById<GridView>(R.id.form_grid)
        // formTile gives the tile's position in the grid, or null when no tile has that name.
        val tile = AppHost.formTile(forms, "Site inspection")
        assertTrue("the first sync lists the form", tile != null)
        grid.getChildAt(tile!!).findViewById<Button>(R.id.form_info_info_button).performClick()

        val opened = shadowOf(forms).nextStartedActivity
        assertEquals(FormInfoActivity::class.java.name, opened.component!!.className)
        val info = Robolectric.buildActivity(FormInfoActivity::class.java, opened).setup().get()
        assertEquals("Site inspection", info.findViewById<TextView>(R.id.form_info_activity_form_name).text.toString())
        // The version line is the localized label, a space, and the number.
        assertEquals(app.getString(R.string.prefs_version) + " 4",
            info.findViewById<TextView>(R.id.form_info_activity_form_version).text.toString())
        assertEquals("Inspection of a customer site",
            info.findViewById<TextView>(R.id.form_info_activity_form_description).text.toString())

        // The menu item is passed straight to onOptionsItemSelected, with no toolbar tap.
        info.onOptionsItemSelected(RoboMenuItem(R.id.activity_form_info_action_info))
        val properties = Robolectric.buildActivity(FormInfoPropertiesActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
        val meta = properties.findViewById<ListView>(R.id.form_info_properties_activity_list_view_meta)
        // Renders each adapter row with no view to reuse and maps its key text to its value text.
        // If two rows share a key, the later one wins.
        val rows = (0 until meta.adapter.count).associate {
            val row = meta.adapter.getView(it, null, meta)
            row.findViewById<TextView>(R.id.form_info_properties_list_key).text.toString() to
                row.findViewById<TextView>(R.id.form_info_properties_list_value).text.toString()
        }
        // Rows are found by label text taken from string resources, so a missing label gives null
        // and fails the check.
        assertEquals("101", rows[app.getString(R.string.form_info_properties_id)])
        assertEquals("4", rows[app.getString(R.string.form_info_properties_version)])
        assertEquals("admin", rows[app.getString(R.string.form_info_properties_modified_by)])
    }
}
