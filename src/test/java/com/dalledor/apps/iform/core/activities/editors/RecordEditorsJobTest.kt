/*
 * Drives a signed-in app through PageEditActivity for a new record of form 101 and fills elements
 * through the editor activities the page launches. edit taps a row and captures the editor intent
 * that the page starts. It runs that editor while the page is paused and stopped, then hands the
 * editor's result back and resumes the page. save submits the page, finds the one new record id,
 * and returns a lookup from element id to the stored value. One test also syncs and reads the
 * uploaded field over HTTPS. The tests share the page, list and controller that openNewRecord sets
 * up, and each test enters a customer name.
 */
package com.dalledor.apps.iform.core.activities.editors

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.FormsActivity
import com.dalledor.apps.iform.core.activities.PageEditActivity
import com.dalledor.apps.iform.core.data.ZCDataField
import com.dalledor.apps.iform.core.data.ZCDataRecord
import com.dalledor.apps.iform.core.settings.SettingsActivity
import com.dalledor.apps.iform.main.AppHost
import com.dalledor.apps.iform.main.JobTestBase
import com.google.android.gms.maps.internal.ShadowMapsModule
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.util.Calendar
import java.util.Date
import javax.net.ssl.HttpsURLConnection

/**
 * A new record of form 101, synced from the form server stand-in, filled through each element's
 * editor as PageEditActivity starts it; the page is then saved and the record's fields read back
 * (or, for the hazards, read from the stand-in after the next sync uploaded them).
 */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so that every row of the form is laid out.
@Config(application = EMApplication::class, qualifiers = "h3000dp")
class RecordEditorsJobTest : JobTestBase() {

    companion object {
        /**
         * Page id of the form under test. It is sent as the PageId extra, used to list records
         * before and after saving, and placed in the REST path.
         */
        private const val FORM = 101L
    }

    private lateinit var forms: FormsActivity
    private lateinit var pageController: ActivityController<PageEditActivity>
    private lateinit var page: PageEditActivity
    private lateinit var list: ListView
    /**
     * Primary key of the record created by the last save(). The hazards test reads that record's
     * server id after syncing.
     */
    private var saved = 0L

    @Before
    fun openNewRecord() {
        forms = AppHost.signIn(server)
        // Asserts that the synced form list shows the Site inspection tile before the page is
        // opened directly.
        assertTrue(AppHost.formTile(forms, "Site inspection") != null)

        // RecordId -1 opens the page for a record that does not exist yet. save() later identifies
        // it as the one id that was not there before.
        val intent = Intent(app, PageEditActivity::class.java)
            .putExtra("PageId", FORM).putExtra("RecordId", -1L).putExtra("ParentNamePath", "site_inspection")
        pageController = Robolectric.buildActivity(PageEditActivity::class.java, intent)
        // The theme is set on the built activity before setup(), so it is already in place when
        // onCreate inflates the layout.
        pageController.get().setTheme(R.style.AppTheme_NoActionBar)
        page = pageController.setup().get()
        list = page.findViewById(android.R.id.list)
        // Rows are looked up by their label, so the test waits until the list has laid out at
        // least one child.
        AppHost.awaitMain { list.childCount > 0 }
    }

    /**
     * Taps the element's row, runs the editor that the page starts for it while the page is in the
     * background, lets the user do [enter] there, and brings the page back with the editor's result.
     */
    private fun <T : Activity> edit(label: String, editor: Class<T>, enter: (T) -> Unit) {
        // Searches only the laid-out children. first() throws if the label is not on screen, which
        // is why the class runs on a 3000dp-tall screen.
        val position = (0 until list.childCount).first {
            list.getChildAt(it).findViewById<TextView>(R.id.element_label)?.text?.toString() == label
        }
        // Drains any activity starts queued earlier, so the next started activity read below is
        // the one this tap causes.
        while (shadowOf(app).nextStartedActivity != null) Unit
        SystemClock.sleep(1000) // the user's taps are a moment apart
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position))
        val started = shadowOf(app).nextStartedActivity
        // Fails at once if the row launched a different editor class than the test expects.
        assertEquals(editor.name, started.component!!.className)
        // The page is stopped while the editor is in front, so the restart and resume below replay
        // its return path.
        pageController.pause().stop()
        // The editor is built from the captured intent, so it receives the extras the page put
        // there.
        val screen = Robolectric.buildActivity(editor, started).setup().get()
        enter(screen)
        // Runs queued main-thread work, such as dialog button handlers and finish(), before the
        // editor's state is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("$label: the editor closes", screen.isFinishing)
        // receiveResult matches the captured intent to the page's pending request. The page
        // therefore gets the editor's result code and data as if the editor had returned normally.
        shadowOf(page).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        pageController.restart().resume()
    }

    /** Back on the page from the editors, Done saves the new record: its stored values by element id. */
    private fun save(): (Long) -> Any? {
        // Record ids of the form before submitting. The new record is the one id in the later list
        // that is not in this one.
        val before = ZCDataRecord.getRecordIdsForPageId(FORM)
        page.submitPage(list)
        // single() throws if submitting created no record or more than one.
        val record = (ZCDataRecord.getRecordIdsForPageId(FORM) - before.toSet()).single()
        saved = record
        // Each call reloads the field from the database, so values are read as stored rather than
        // as the page holds them. A field that does not exist gives null.
        return { elementId -> ZCDataField.getDataFieldForRecord(record, elementId)?.apply { load() }?.value }
    }

    /** A field of a record as the form server stand-in keeps it, read through its REST API as alice. */
    private fun serverField(recordId: Long, name: String): String {
        // REST root on the test server's host, used for both the token request and the record
        // request.
        val api = "https://${server.serverName()}/exzact/api/"
        // Password grant: setting doOutput makes the connection post the form-encoded body. The
        // access_token is then read from the JSON reply.
        val token = (URL(api + "oauth/token").openConnection() as HttpsURLConnection).run {
            doOutput = true
            outputStream.use { it.write("grant_type=password&username=alice&password=alice-pass-1".toByteArray()) }
            JsonParser.parseString(inputStream.reader().readText()).asJsonObject["access_token"].asString
        }
        // Fetches the record by its server id under the form's records path, using the bearer
        // token. The reply is a JSON object keyed by field name.
        val record = (URL(api + "v70/profiles/self/pages/$FORM/records/$recordId").openConnection() as HttpsURLConnection).run {
            setRequestProperty("Authorization", "Bearer $token")
            JsonParser.parseString(inputStream.reader().readText()).asJsonObject
        }
        // Throws if the record has no field of this name.
        return record[name].asString
    }

    /**
     * Puts the text into TextEditor and saves through onSaveClick. edit then asserts that the
     * editor finished.
     */
    private fun typeIn(label: String, text: String) = edit(label, TextEditor::class.java) {
        it.findViewById<EditText>(R.id.edit_text).setText(text)
        it.onSaveClick(null)
    }

    @Test
    fun typedTextAndNumberAreStored() {
        typeIn("Customer name", "Acme Tools")
        typeIn("Visit count", "12")
        val stored = save()
        // Visit count comes back as some Number. It is compared as a double, so the exact numeric
        // type does not matter.
        assertEquals(12.0, (stored(1002) as Number).toDouble(), 0.0)
        assertEquals("Acme Tools", stored(1001))
    }

    @Test
    fun pickedDateAndTimeAreStored() {
        typeIn("Customer name", "Acme Tools")
        edit("Visit date", DateEditor::class.java) {
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
                // Sets the date on the dialog DateEditor showed and confirms it with the positive
                // button, as a user would.
                updateDate(2024, Calendar.MARCH, 5)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
        }
        edit("Visit time", TimeEditor::class.java) {
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
                updateTime(9, 30)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
        }
        val stored = save()
        // Only calendar fields are compared: year, month and day for the date, and hour and minute
        // for the time. Other parts of each stored Date do not matter.
        val date = Calendar.getInstance().apply { time = stored(1003) as Date }
        assertEquals(listOf(2024, Calendar.MARCH, 5), listOf(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)))
        val time = Calendar.getInstance().apply { time = stored(1004) as Date }
        assertEquals(listOf(9, 30), listOf(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)))
    }

    @Test
    fun optionChosenInItsRowIsStored() {
        typeIn("Customer name", "Acme Tools")
        // Condition has no editor activity. Its options are views inside the row itself, so the
        // option is clicked in place.
        val condition = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.element_label)?.text?.toString() == "Condition" }
        // The option view at index 1 is the one that stores the value fair.
        condition.findViewById<LinearLayout>(R.id.option_list).getChildAt(1).performClick()
        assertEquals("fair", save()(1005))
    }

    @Test
    fun hazardsListedAsTheConditionAllowsAreStoredAndUploaded() {
        typeIn("Customer name", "Acme Tools")
        val condition = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.element_label)?.text?.toString() == "Condition" }
        condition.findViewById<LinearLayout>(R.id.option_list).getChildAt(1).performClick()
        edit("Hazards", SelectableListEditor::class.java) { editor ->
            val options = editor.findViewById<RecyclerView>(R.id.rv_list_select)
            // Lets the RecyclerView bind its rows before they are counted and read.
            shadowOf(Looper.getMainLooper()).idle()
            val rows = (0 until options.childCount).map { options.getChildAt(it) }
            // "Fair" allows the unconditional option and the one for fair or poor, not those for poor only.
            assertEquals(listOf("Electrical", "Trip hazard"), rows.map { it.findViewById<TextView>(R.id.tv_multiselect_label).text.toString() })
            // Ticks every offered option, then the Done menu item returns the selection to the
            // page.
            rows.forEach { it.performClick() }
            shadowOf(editor).clickMenuItem(R.id.activity_element_editor_action_done)
        }
        // The stored multi-select is a map keyed by option value, and only its keys are compared.
        assertEquals(setOf("electrical", "trip"), (save()(1006) as Map<*, *>).keys)

        // Waits for the sign-in sync to end, so the menu tap below starts a new sync that includes
        // the saved record.
        assertTrue(AppHost.awaitMain { AppHost.syncEnded(forms) })
        shadowOf(forms).clickMenuItem(R.id.activity_form_list_action_sync)
        // Rereads the record from the database on each call. serverId becomes positive only once
        // the upload has recorded one.
        val uploaded = { ZCDataRecord(saved).apply { load() }.serverId }
        assertTrue("the record is uploaded", AppHost.awaitMain(60) { uploaded() > 0 })
        assertTrue("the sync ends", AppHost.awaitMain { AppHost.syncEnded(forms) })
        // The server keeps the chosen values joined by commas, in the order electrical then trip.
        assertEquals("electrical,trip", serverField(uploaded(), "hazards"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawnSignatureIsStored() {
        typeIn("Customer name", "Acme Tools")
        edit("Signature", SignatureEditor::class.java) {
            // Draws one horizontal stroke through the middle of the surface. It goes down 10px
            // from the left edge, moves to the centre, and lifts 10px from the right edge, with
            // event times of 0, 50 and 100 ms.
            val surface = it.findViewById<View>(R.id.signature_surface)
            val y = surface.height / 2f
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, y, 0))
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, surface.width / 2f, y, 0))
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, surface.width - 10f, y, 0))
            it.findViewById<Button>(R.id.accept_button).performClick()
        }
        val stored = save()(1008)
        // The stored value may be a Bitmap or encoded image bytes. Either way it is turned into a
        // Bitmap before pixels are read.
        val signature = stored as? Bitmap ?: (stored as ByteArray).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // OR-ing in a full alpha byte ignores the ink's transparency. Only the colour of the
        // centre pixel, which the stroke crossed, is compared with black.
        assertEquals(Color.BLACK, signature.getPixel(signature.width / 2, signature.height / 2) or 0xFF000000.toInt())
        // A pixel two rows from the top lies away from the stroke and must stay white.
        assertEquals(Color.WHITE, signature.getPixel(signature.width / 2, 2))
    }

    /** Taps Refresh, the device's location service gets a fix, and the editor shows and keeps it. */
    private fun takeFix(editor: Activity) {
        // Refresh makes the editor ask for a fix. The GPS location simulated next is delivered to
        // it through the shadowed LocationManager.
        editor.findViewById<Button>(R.id.locationRefreshButton).performClick()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            latitude = 40.7128; longitude = -74.006; time = System.currentTimeMillis()
        })
        // A non-empty latitude text shows that the editor received the fix. Saving before that
        // point would store no location.
        assertTrue(AppHost.awaitMain { editor.findViewById<TextView>(R.id.locationLatTxt).text.isNotEmpty() })
        (editor as EditorBase).onSaveClick(null)
    }

    @Test
    fun locationFixIsStoredThroughTheMapEditor() {
        typeIn("Customer name", "Acme Tools")
        edit("Location", LocationMapEditor::class.java) {
            takeFix(it)
            // The map fragment's first child is the shadowed map view. Its markers are read back
            // to check that exactly one marker sits at the fix.
            val map = (it.supportFragmentManager.findFragmentById(R.id.loc_googlemap)!!.view as ViewGroup).getChildAt(0)
            assertEquals(listOf(LatLng(40.7128, -74.006)), (map as ShadowMapsModule.PlainMap).markerPositions)
        }
        // The location is stored as text that begins with latitude and longitude to six decimals,
        // each followed by a comma and a newline. For example, 40.7128 prints as 40.712800.
        assertTrue(save()(1010).toString().startsWith("Latitude:40.712800,\nLongitude:-74.006000,\n"))
    }

    @Test
    fun locationFixIsStoredThroughTheMapboxEditor() {
        // Settings -> Element settings -> Use Mapbox maps
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Searches a preference tree depth-first for a title, descending into nested groups.
        fun PreferenceGroup.titled(title: String): Preference? = (0 until preferenceCount).map { getPreference(it) }
            .firstNotNullOfOrNull { if (it.title == title) it else (it as? PreferenceGroup)?.titled(title) }
        // Looked up on each use, so it reflects whatever preference screen the container holds
        // after a click.
        fun screen() = (settings.supportFragmentManager.findFragmentById(R.id.settings_content) as PreferenceFragmentCompat).preferenceScreen
        screen().titled(app.getString(R.string.prefs_title_element_settings))!!.performClick()
        // Lets the navigation into Element settings run before the Mapbox switch is searched for.
        shadowOf(Looper.getMainLooper()).idle()
        // Toggling this preference is what makes the page start LocationMapEditorMapbox instead of
        // LocationMapEditor, and edit asserts which one starts.
        screen().titled("Use Mapbox maps")!!.performClick()

        typeIn("Customer name", "Acme Tools")
        edit("Location", LocationMapEditorMapbox::class.java) { takeFix(it) }
        assertTrue(save()(1010).toString().startsWith("Latitude:40.712800,\nLongitude:-74.006000,\n"))
    }
}
