/*
 * Signs in, stops the test server so the next sync can't reach it, and starts a sync from the
 * forms screen's menu. It waits for the sync report dialog, reads the first error row's text, then
 * taps the positive button and waits for a send intent from either the application or the
 * activity. The intent's stream extra names a file in the cache folder, which must begin with the
 * username and server lines and contain the listed error.
 */
package com.dalledor.apps.iform.core.syncreport

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.main.AppHost
import com.dalledor.apps.iform.main.JobTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

/** A sync that fails because the server has gone away, and the report sent to support. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
class SyncReportJobTest : JobTestBase() {

    @Test
    fun failedSyncListsTheErrorAndEmailSupportWritesTheLog() {
        val forms = AppHost.signIn(server)
        // Stopping the server after sign-in means only the sync started below fails.
        server.stop()

        shadowOf(forms).clickMenuItem(R.id.activity_form_list_action_sync)
        assertTrue("the report shows", AppHost.awaitMain {
            forms.supportFragmentManager.findFragmentByTag("alert_dialog_fragment") is SyncReportDialog
        })
        val report = forms.supportFragmentManager.findFragmentByTag("alert_dialog_fragment") as SyncReportDialog
        val rows = report.requireDialog().findViewById<RecyclerView>(R.id.rv_sync_dialog)
        assertTrue("the error is listed", AppHost.awaitMain { rows.childCount > 0 })
        val error = (rows.getChildAt(0) as TextView).text.toString()
        assertTrue(error.isNotEmpty())
        // Cleared so the wait below sees only an activity the button starts.
        shadowOf(app).clearNextStartedActivities()

        (report.requireDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        var email: Intent? = null
        assertTrue("the e-mail is started", AppHost.awaitMain {
            // Both are checked, since the e-mail may be started through either the application or
            // the activity.
            email = shadowOf(app).nextStartedActivity ?: shadowOf(forms).nextStartedActivity
            email != null
        })
        assertEquals(Intent.ACTION_SEND, email!!.action)
        val stream = email!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Only the URI's last path segment is used, as a file name inside the cache folder.
        val log = File(app.cacheDir, stream.lastPathSegment!!)
        val text = String(Files.readAllBytes(log.toPath()))
        assertTrue(text, text.startsWith("Username: alice\nServer: ${server.serverName()}\n"))
        assertTrue(text, text.contains(error))
    }
}
