/*
 * Each test signs in, opens one screen from the forms screen's drawer and drives its preferences
 * or dialogs, then checks both the app's state and what the test server received. The @Before step
 * points the S3 server name and both webhook URLs at that server. openFromDrawer signs in, clears
 * the recorded activities and services, picks the menu item and builds the screen from the intent
 * it started. preference fetches a preference from a fragment container by key, and shownDialog
 * waits for a tagged dialog fragment and returns its AlertDialog. Services a screen starts are
 * built and run by hand from the recorded intent.
 */
package com.dalledor.apps.iform.core.settings

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.S3SelectDownloadActivity
import com.dalledor.apps.iform.core.services.DbUploadIntentService
import com.dalledor.apps.iform.core.services.S3FileDownloadIntentService
import com.dalledor.apps.iform.core.util.ZCFont
import com.dalledor.apps.iform.main.AppHost
import com.dalledor.apps.iform.main.JobTestBase
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonParser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The drawer's settings, support and about screens, opened after alice has logged in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
class SettingsJobsTest : JobTestBase() {

    /** The S3 and webhook settings point at the stand-in, as the server name does for the form server. */
    @Before
    fun pointTheSettingsAtTheStandIn() {
        // commit() rather than apply() writes before returning, so the values are stored before
        // the test goes on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("s3ServerName", server.serverName())
            .putString("dbUploadWebhook", "https://${server.serverName()}/webhooks/db-upload")
            .putString("feedbackWebhook", "https://${server.serverName()}/webhooks/feedback").commit()
    }

    /** Logs alice in from the app's start, waits for the first sync, and picks a drawer item. */
    private fun <T : AppCompatActivity> openFromDrawer(item: Int, screen: Class<T>): ActivityController<T> {
        val forms = AppHost.signIn(server)
        // Sign-in records activities and services of its own; clearing them makes the next started
        // activity the drawer item's screen and the next started service the one that screen
        // starts.
        shadowOf(app).clearNextStartedActivities()
        shadowOf(app).clearStartedServices()

        // Runs the item's action as a tap would, without opening the drawer.
        forms.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(screen.name, started.component!!.className)
        return Robolectric.buildActivity(screen, started).setup()
    }

    private fun shownDialog(screen: AppCompatActivity, tag: String): AlertDialog {
        // Dialog fragments appear through a fragment transaction, so this waits on the main thread
        // for the tag, failing with the tag in the message if it never shows up.
        assertTrue("$tag shows", AppHost.awaitMain { screen.supportFragmentManager.findFragmentByTag(tag) != null })
        return (screen.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    private fun preference(screen: AppCompatActivity, container: Int, key: String): Preference {
        // A wrong key fails here at the !!, not later in the test.
        val fragment = screen.supportFragmentManager.findFragmentById(container) as PreferenceFragmentCompat
        return fragment.findPreference(key)!!
    }

    @Test
    fun labelFontSizeChosenInSettingsIsTheSizeFormsUse() {
        val controller = openFromDrawer(R.id.nav_settings, SettingsActivity::class.java)
        preference(controller.get(), R.id.settings_content, "labelFontSize").performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The position of "20" in the values array is used as the dialog row, so no index is
        // hard-coded.
        val twenty = app.resources.getStringArray(R.array.fontSizeArrayValue).indexOf("20")
        choices.performItemClick(null, twenty, choices.adapter.getItemId(twenty))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        controller.pause().stop()

        // ZCFont is read directly, showing that the stored choice reaches the size forms use.
        assertEquals(20f, ZCFont.defaultFontSize())
    }

    @Test
    fun supportEmptiesTheDatabaseAfterTheWarningAndSendsFeedback() {
        val controller = openFromDrawer(R.id.nav_support, SupportTroubleshootingActivity::class.java)
        val screen = controller.get()
        preference(screen, R.id.support_troubleshooting_content, screen.getString(R.string.prefs_key_empty_database)).performClick()
        // The positive button accepts the warning before the database is emptied.
        shownDialog(screen, "alert_dialog_fragment").getButton(Dialog.BUTTON_POSITIVE).performClick()
        // The completion notice reuses the warning's tag, so the wait checks the message text
        // rather than just the fragment's presence.
        assertTrue("the database is emptied", AppHost.awaitMain {
            val notice = screen.supportFragmentManager.findFragmentByTag("alert_dialog_fragment") as DialogFragment?
            notice?.dialog?.findViewById<TextView>(android.R.id.message)?.text == screen.getString(R.string.operation_completed)
        })

        preference(screen, R.id.support_troubleshooting_content, screen.getString(R.string.prefs_key_feedback)).performClick()
        val feedback = shownDialog(screen, "feedback_dialog_fragment")
        // The send button stays disabled until text is entered.
        assertFalse("an empty feedback can't be submitted", feedback.getButton(Dialog.BUTTON_POSITIVE).isEnabled)
        feedback.findViewById<EditText>(R.id.et_feedback_text)!!.setText("The sync is slow")
        feedback.getButton(Dialog.BUTTON_POSITIVE).performClick()
        assertTrue("the app says it was sent", AppHost.awaitMain {
            feedback.findViewById<TextView>(R.id.tv_feedback_thanks)!!.let { it.isShown && it.text == "Thank you for your feedback!" }
        })
        // single() fails if the feedback hook got no post or more than one.
        val post = JsonParser.parseString(server.webhookPosts().single { it.hook == "feedback" }.body).asJsonObject
        assertEquals("The sync is slow", post["message"].asString)
        assertEquals("alice", post["username"].asString)
    }

    @Test
    fun uploadDatabasePutsTheUsersDatabaseIntoS3() {
        val screen = openFromDrawer(R.id.nav_support, SupportTroubleshootingActivity::class.java).get()
        preference(screen, R.id.support_troubleshooting_content, screen.getString(R.string.prefs_key_database_upload)).performClick()
        val upload = shownDialog(screen, "upload_db_dialog_fragment")
        upload.findViewById<EditText>(R.id.et_db_upload_reason)!!.setText("Forms are missing")
        upload.findViewById<EditText>(R.id.et_db_upload_password)!!.setText("alice-pass-1")
        upload.getButton(Dialog.BUTTON_POSITIVE).performClick()
        // The dialog only starts DbUploadIntentService; the test runs it from the recorded intent.
        Robolectric.buildService(DbUploadIntentService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

        assertTrue("the report says the database was uploaded", AppHost.awaitMain {
            val report = screen.supportFragmentManager.findFragmentByTag("alert_dialog_fragment") as DialogFragment?
            report?.dialog?.findViewById<TextView>(android.R.id.message)?.text?.startsWith(screen.getString(R.string.upload_database_success)) == true
        })
        // Only the key's prefix and its user folder and file name are fixed, so the match checks
        // both ends.
        val stored = server.s3().paths().single { it.startsWith("mobile-client-logs-2018/Android-db-files/") && it.endsWith("-alice/alice.db") }
        // The stored object must equal the local database file byte for byte.
        assertArrayEquals(app.getDatabasePath("alice.db").readBytes(), server.s3().`object`(stored))
        assertTrue("the notice reaches the webhook", server.webhookPosts().single { it.hook == "db-upload" }.body.contains("Forms are missing"))
    }

    @Test
    fun downloadDatabaseListsS3AndSavesTheChosenFile() {
        val screen = openFromDrawer(R.id.nav_support, SupportTroubleshootingActivity::class.java).get()
        preference(screen, R.id.support_troubleshooting_content, screen.getString(R.string.prefs_key_database_download)).performClick()
        val download = Robolectric.buildActivity(S3SelectDownloadActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val list = download.findViewById<RecyclerView>(R.id.s3_download_recyclerview)
        // Each name is one level deeper in the listing; every row is awaited before it is tapped,
        // and the last one is the file to download.
        for (name in listOf("localhost:8443", "1700000000-bob", "bob.db")) {
            var row: View? = null
            assertTrue("$name listed", AppHost.awaitMain {
                row = list.children.firstOrNull { it.findViewById<TextView>(R.id.s3_item).text == name }
                row != null
            })
            row!!.performClick()
        }
        val progress = shownDialog(download, "downloads")
        Robolectric.buildService(S3FileDownloadIntentService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

        // The progress dialog's positive button is enabled only once the download has ended.
        assertTrue("the download finishes", AppHost.awaitMain { progress.getButton(Dialog.BUTTON_POSITIVE).isEnabled })
        assertEquals("bob's database, uploaded for support", app.getDatabasePath("bob.db").readText())
    }

    @Test
    fun aboutShowsTheAppVersion() {
        val screen = openFromDrawer(R.id.nav_about, AboutActivity::class.java).get()
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        assertEquals(version, preference(screen, R.id.settings_content, screen.getString(R.string.prefs_key_version)).summary)
    }
}
