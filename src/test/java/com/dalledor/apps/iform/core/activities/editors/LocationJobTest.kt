/*
 * Signs in, opens a new record of page 101 in the record editor, and sends a GPS fix through the
 * shadow LocationManager. The test fills the text field and the GPS fix field through the editors
 * that the page starts, then submits the page. It checks the fix in three places: the location
 * editor's fields, the stored field text, and the created_location the server receives after a
 * sync. The local function edit() repeats the tap, editor run and result return for each field,
 * with the page paused and stopped while the editor is in front.
 */
package com.dalledor.apps.iform.core.activities.editors

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.PageEditActivity
import com.dalledor.apps.iform.core.data.ZCDataField
import com.dalledor.apps.iform.core.data.ZCDataRecord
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

/**
 * A fix given through the device's LocationManager reaches a new record of form 101: its GPS fix
 * element (LocationEditor) shows and stores it, and the record uploads with it as created location.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class, qualifiers = "h3000dp")
class LocationJobTest : JobTestBase() {

    @Test
    fun fixIsShownStoredAndUploadedAsCreatedLocation() {
        val forms = AppHost.signIn(server)

        // RecordId -1 starts a new record of page 101 without going through the record list.
        val intent = Intent(app, PageEditActivity::class.java)
            .putExtra("PageId", 101L).putExtra("RecordId", -1L).putExtra("ParentNamePath", "site_inspection")
        val pageController = Robolectric.buildActivity(PageEditActivity::class.java, intent)
        pageController.get().setTheme(R.style.AppTheme_NoActionBar)
        val page = pageController.setup().get()
        val list = page.findViewById<ListView>(android.R.id.list)
        assertTrue(AppHost.awaitMain { list.childCount > 0 })
        // The fix carries this time, and the upload check compares the time field of
        // created_location with it.
        val fixTime = System.currentTimeMillis()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.7128; longitude = -74.006; time = fixTime
        })
        // Delivers the simulated fix to the listeners the page registered, before any editor is
        // opened.
        shadowOf(Looper.getMainLooper()).idle()

        // Taps the element's row and runs the editor the page starts for it, with the page in the background.
        fun <T : EditorBase> edit(label: String, editor: Class<T>, enter: (T) -> Unit) {
            // The row is found by its label, and the tall h3000dp screen from @Config keeps every
            // row laid out.
            val position = (0 until list.childCount).first {
                list.getChildAt(it).findViewById<TextView>(R.id.element_label)?.text?.toString() == label
            }
            SystemClock.sleep(1000) // the user's taps are a moment apart
            list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position))
            // Tapping a row makes the page start that element's editor, and the intent is taken
            // from the app's queue.
            val started = shadowOf(app).nextStartedActivity
            pageController.pause().stop()
            val screen = Robolectric.buildActivity(editor, started).setup().get()
            enter(screen)
            screen.onSaveClick(null)
            // The editor's result code and intent go back to the page before it resumes, as when a
            // real editor returns.
            shadowOf(page).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
            pageController.restart().resume()
        }
        edit("Customer name", TextEditor::class.java) { it.findViewById<EditText>(R.id.edit_text).setText("Acme Tools") }
        edit("GPS fix", LocationEditor::class.java) {
            // The fix is shown with six decimals, so 40.7128 appears as "40.712800" and -74.006 as
            // "-74.006000".
            assertTrue("the fix shows", AppHost.awaitMain { it.findViewById<TextView>(R.id.locationLatTxt).text.toString() == "40.712800" })
            assertEquals("-74.006000", it.findViewById<TextView>(R.id.locationLongTxt).text.toString())
        }
        // Records that already existed before the submit are set aside, so the difference below is
        // the one new record.
        val before = ZCDataRecord.getRecordIdsForPageId(101)
        page.submitPage(list)
        val record = (ZCDataRecord.getRecordIdsForPageId(101) - before.toSet()).single()
        // The field for element 1013 of the new record holds the fix as text, starting with the
        // latitude and longitude lines.
        val stored = ZCDataField.getDataFieldForRecord(record, 1013)!!.apply { load() }.value as String
        assertTrue(stored, stored.startsWith("Latitude:40.712800,\nLongitude:-74.006000,"))

        shadowOf(forms).clickMenuItem(R.id.activity_form_list_action_sync)
        assertTrue("the record reaches the server with its created location and its time", AppHost.awaitMain {
            // created_location is colon-separated: latitude and longitude come first, and field 7
            // is the fix time. It is parsed as a double and then cut to a long, so it must equal
            // fixTime in milliseconds.
            server.records(101).any { it["created_location"].asString.let { location ->
                location.startsWith("40.712800:-74.006000:") && location.split(":")[7].toDouble().toLong() == fixTime } }
        })
        assertTrue("the sync ends", AppHost.awaitMain { AppHost.syncEnded(forms) })
    }
}
