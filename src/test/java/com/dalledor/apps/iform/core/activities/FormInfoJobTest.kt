package com.dalledor.apps.iform.core.activities

import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.main.AppHost
import formserver.FormServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

/** A synced form's info and properties, opened from its info button on the forms list. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
class FormInfoJobTest {

    private lateinit var server: FormServer

    @Before
    fun startServer() {
        server = AppHost.startServer()
    }

    /** The app's database handles are static: closed so the next test in this sandbox opens its own. */
    @After
    fun stopServer() {
        (RuntimeEnvironment.getApplication() as EMApplication).closeDatabase()
        server.stop()
    }

    @Test
    fun infoAndPropertiesShowTheSyncedForm() {
        val app = RuntimeEnvironment.getApplication()
        AppHost.startDevice()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.server_name).setText(server.serverName())
        login.findViewById<EditText>(R.id.username).setText("alice")
        login.findViewById<EditText>(R.id.password).setText("alice-pass-1")
        login.findViewById<Button>(R.id.btn_sign_in).performClick()
        val forms = Robolectric.buildActivity(FormsActivity::class.java, AppHost.awaitStartedActivity()).setup().get()
        val grid = forms.findViewById<GridView>(R.id.form_grid)
        assertTrue(AppHost.awaitMain { (0 until grid.childCount).any {
            grid.getChildAt(it).findViewById<TextView>(R.id.form_name)?.text == "Site inspection" } })
        val tile = (0 until grid.childCount).map { grid.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.form_name).text == "Site inspection" }
        tile.findViewById<Button>(R.id.form_info_info_button).performClick()

        val opened = shadowOf(forms).nextStartedActivity
        assertEquals(FormInfoActivity::class.java.name, opened.component!!.className)
        val info = Robolectric.buildActivity(FormInfoActivity::class.java, opened).setup().get()
        assertEquals("Site inspection", info.findViewById<TextView>(R.id.form_info_activity_form_name).text.toString())
        assertEquals(app.getString(R.string.prefs_version) + " 4",
            info.findViewById<TextView>(R.id.form_info_activity_form_version).text.toString())
        assertEquals("Inspection of a customer site",
            info.findViewById<TextView>(R.id.form_info_activity_form_description).text.toString())

        info.onOptionsItemSelected(RoboMenuItem(R.id.activity_form_info_action_info))
        val properties = Robolectric.buildActivity(FormInfoPropertiesActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
        val meta = properties.findViewById<ListView>(R.id.form_info_properties_activity_list_view_meta)
        val rows = (0 until meta.adapter.count).associate {
            val row = meta.adapter.getView(it, null, meta)
            row.findViewById<TextView>(R.id.form_info_properties_list_key).text.toString() to
                row.findViewById<TextView>(R.id.form_info_properties_list_value).text.toString()
        }
        assertEquals("101", rows[app.getString(R.string.form_info_properties_id)])
        assertEquals("4", rows[app.getString(R.string.form_info_properties_version)])
        assertEquals("admin", rows[app.getString(R.string.form_info_properties_modified_by)])
    }
}
