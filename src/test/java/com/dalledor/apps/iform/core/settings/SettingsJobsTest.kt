package com.dalledor.apps.iform.core.settings

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.FormsActivity
import com.dalledor.apps.iform.core.activities.LoginActivity
import com.dalledor.apps.iform.core.activities.SplashActivity
import com.dalledor.apps.iform.core.util.ZCFont
import com.dalledor.apps.iform.main.AppHost
import com.google.android.material.navigation.NavigationView
import formserver.FormServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The drawer's settings, support and about screens, opened after alice has logged in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
class SettingsJobsTest {

    companion object {
        private lateinit var server: FormServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = AppHost.startServer()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startDevice() = AppHost.startDevice()

    /** The app keeps its database handles in statics, which outlive this test's files. */
    @After
    fun closeDatabase() {
        (app as EMApplication).closeDatabase()
    }

    /** Logs alice in from the app's start, waits for the first sync, and picks a drawer item. */
    private fun <T : AppCompatActivity> openFromDrawer(item: Int, screen: Class<T>): ActivityController<T> {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.server_name).setText(server.serverName())
        login.findViewById<EditText>(R.id.username).setText("alice")
        login.findViewById<EditText>(R.id.password).setText("alice-pass-1")
        login.findViewById<Button>(R.id.btn_sign_in).performClick()
        val forms = Robolectric.buildActivity(FormsActivity::class.java, AppHost.awaitStartedActivity()).setup().get()
        val grid = forms.findViewById<GridView>(R.id.form_grid)
        assertTrue(AppHost.awaitMain { grid.childCount > 0 })
        AppHost.awaitMain { forms.supportFragmentManager.findFragmentByTag("sync_dialog_fragment") == null }
        shadowOf(app).clearNextStartedActivities()

        forms.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(screen.name, started.component!!.className)
        return Robolectric.buildActivity(screen, started).setup()
    }

    private fun shownDialog(screen: AppCompatActivity, tag: String): AlertDialog {
        assertTrue("$tag shows", AppHost.awaitMain { screen.supportFragmentManager.findFragmentByTag(tag) != null })
        return (screen.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    private fun preference(screen: AppCompatActivity, container: Int, key: String): Preference {
        val fragment = screen.supportFragmentManager.findFragmentById(container) as PreferenceFragmentCompat
        return fragment.findPreference(key)!!
    }

    @Test
    fun labelFontSizeChosenInSettingsIsTheSizeFormsUse() {
        val controller = openFromDrawer(R.id.nav_settings, SettingsActivity::class.java)
        preference(controller.get(), R.id.settings_content, "labelFontSize").performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val twenty = app.resources.getStringArray(R.array.fontSizeArrayValue).indexOf("20")
        choices.performItemClick(null, twenty, choices.adapter.getItemId(twenty))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        controller.pause().stop()

        assertEquals(20f, ZCFont.defaultFontSize())
    }

    @Test
    fun supportEmptiesTheDatabaseAfterTheWarningAndSendsFeedback() {
        val controller = openFromDrawer(R.id.nav_support, SupportTroubleshootingActivity::class.java)
        val screen = controller.get()
        preference(screen, R.id.support_troubleshooting_content, screen.getString(R.string.prefs_key_empty_database)).performClick()
        shownDialog(screen, "alert_dialog_fragment").getButton(Dialog.BUTTON_POSITIVE).performClick()
        assertTrue("the database is emptied", AppHost.awaitMain {
            val notice = screen.supportFragmentManager.findFragmentByTag("alert_dialog_fragment") as DialogFragment?
            notice?.dialog?.findViewById<TextView>(android.R.id.message)?.text == screen.getString(R.string.operation_completed)
        })

        preference(screen, R.id.support_troubleshooting_content, screen.getString(R.string.prefs_key_feedback)).performClick()
        val feedback = shownDialog(screen, "feedback_dialog_fragment")
        feedback.findViewById<EditText>(R.id.et_feedback_text)!!.setText("The sync is slow")
        feedback.getButton(Dialog.BUTTON_POSITIVE).performClick()
        // The post goes to the fixed feedback webhook, which this machine cannot reach.
        assertTrue("the post ends in an answer", AppHost.awaitMain {
            feedback.findViewById<TextView>(R.id.tv_feedback_thanks)!!.text == screen.getText(R.string.feedback_error)
        })
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("The sync is slow", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun aboutShowsTheAppVersion() {
        val screen = openFromDrawer(R.id.nav_about, AboutActivity::class.java).get()
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        assertEquals(version, preference(screen, R.id.settings_content, screen.getString(R.string.prefs_key_version)).summary)
    }
}
