/*
 * Runs a full path, from connecting a Bluetooth LE thermometer to uploading one of its readings,
 * on Robolectric's Bluetooth shadows together with the app and form server that JobTestBase
 * provides. switchOnBluetooth() prepares the adapter and the thermometer library's static state
 * before the test. service(), sig() and eti() build the GATT services the probe answers with, and
 * screen() starts each next activity from the intent the previous one queued. The test passes
 * through hardware settings, the device list, the form's record list, the record editor and its
 * text editor, then back through the record list and the forms screen's sync, and checks the same
 * -18.50 reading at each stop.
 */
package com.dalledor.apps.iform.core.activities

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.editors.TextEditor
import com.dalledor.apps.iform.core.settings.ExternalHardwareActivity
import com.dalledor.apps.iform.main.AppHost
import com.dalledor.apps.iform.main.JobTestBase
import com.google.android.material.navigation.NavigationView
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
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID

/**
 * A temperature probe connected under External hardware -> BlueTherm devices (Bluetooth LE on
 * Robolectric's shadows: the probe advertises and answers GATT reads), its button pressed while a
 * new record of form 101 is open: the reading shows on the probe's row, Done stores it, the
 * reopened record shows it, and the upload brings it to the form server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class, qualifiers = "h3000dp")
class ProbeReadingJobTest : JobTestBase() {

    @Before
    fun switchOnBluetooth() {
        // Bluetooth LE is there and switched on.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // The adapter taken from the BluetoothManager is the one the connections screen scans with
        // later, so it must already report itself enabled.
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        // A new app process: the thermometer library's single instance is made afresh on this device.
        ReflectionHelpers.setStaticField(Class.forName("uk.co.galnorio.thermalib.ThermaLibImpl"), "instance", null)
    }

    /** One GATT service of the probe, its characteristics readable with the given values. */
    private fun service(uuid: String, vararg values: Pair<String, ByteArray>) =
        BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            // Each characteristic is marked readable and notifying, and its value is set before it
            // is added, so a read by the library returns that value straight away.
            for ((id, value) in values) addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(id),
                BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ).also { it.value = value })
        }

    /**
     * Expands a 16-bit id into the Bluetooth base UUID, as the standard GATT services and
     * characteristics below use, for example sig("180f") for the battery service.
     */
    private fun sig(id: String) = "0000$id-0000-1000-8000-00805f9b34fb"
    /**
     * Fills the given suffix into the probe's own UUID pattern, used for its measurement service
     * and characteristics.
     */
    private fun eti(id: String) = "45544942-4c55-4554-4845-524db87a$id"

    private fun probeRow(list: ListView) = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.element_label)?.text == "Probe temperature" }

    /** Starts the screen that [started] asks for, with the theme the manifest gives the app's screens. */
    private fun <T : Activity> screen(type: Class<T>, started: Intent?): ActivityController<T> {
        // Fails at once if the previous screen started some other activity than the one expected
        // next.
        assertEquals(type.name, started!!.component!!.className)
        return Robolectric.buildActivity(type, started).also { it.get().setTheme(R.style.AppTheme_NoActionBar) }.setup()
    }

    @Test
    fun probeReadingIsShownStoredReopenedAndUploaded() {
        val forms = AppHost.signIn(server)
        // Clears the activities queued during sign-in, so that nextStartedActivity below returns
        // the one the drawer action starts.
        shadowOf(app).clearNextStartedActivities()

        // External hardware -> BlueTherm devices: the probe advertises during the five-second scan.
        forms.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_external_hardware, 0)
        val hardware = Robolectric.buildActivity(ExternalHardwareActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        (hardware.supportFragmentManager.findFragmentById(R.id.settings_content) as PreferenceFragmentCompat)
            .findPreference<Preference>(app.getString(R.string.prefs_key_bluetherm))!!.performClick()
        val probes = Robolectric.buildActivity(BlueThermConnectionsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val probe = adapter.getRemoteDevice("00:11:22:AA:BB:CC").also { shadowOf(it).setName("Probe 7") }
        // The shadow hands back the scan callback the app registered, which is then called as
        // though the probe had been found with a signal strength of -60 and the given scan record
        // bytes.
        shadowOf(adapter).singleLeScanCallback.onLeScan(probe, -60, byteArrayOf(5, 0xFF.toByte(), 0x76, 0x03, 1, 0))
        // Advancing the main looper's clock by five seconds lets the scan period run out, after
        // which the device list shows the one probe found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val rows = probes.findViewById<RecyclerView>(R.id.rv_bluetherm_devices)
        assertTrue(AppHost.awaitMain { rows.childCount == 1 })

        // Connect: the probe accepts and the library reads its services.
        rows.getChildAt(0).findViewById<Button>(R.id.btn_connect).performClick()
        // The connect click opened a GATT connection to the probe, and the newest one is taken.
        val gatt: BluetoothGatt = shadowOf(probe).bluetoothGatts.last()
        // The library reads the temperature as a 4-byte little-endian float: -18.5 is stored that
        // way here and later shown with two decimals as "-18.50".
        val reading = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(-18.5f).array()
        // The standard services include a battery level of 85 and device-information strings; the
        // last service carries the reading, the button characteristic starting at (0, 0), and two
        // zero-filled characteristics.
        listOf(service(sig("1800")), service(sig("1801")), service(sig("180f"), sig("2a19") to byteArrayOf(85)),
            service(sig("180a"), sig("2a24") to "TQ-1".toByteArray(), sig("2a27") to "Dev9".toByteArray(), sig("2a28") to "1.0".toByteArray()),
            service(eti("d700"), eti("d701") to reading, eti("d705") to byteArrayOf(0, 0),
                eti("d707") to ByteArray(16), eti("d709") to ByteArray(6))
        ).forEach { shadowOf(gatt).addDiscoverableService(it) }
        // Reporting the connection makes the library discover and read the services added above;
        // the reading then appears on the probe's row in the device list.
        shadowOf(gatt).notifyConnection(probe.address)
        assertTrue("the probe is connected", AppHost.awaitMain {
            rows.getChildAt(0).findViewById<TextView>(R.id.tv_reading).text == "-18.50" })

        // Site inspection -> new record: the name typed in, then the probe's button pressed.
        shadowOf(app).clearNextStartedActivities()
        AppHost.openForm(forms, "Site inspection")
        val pages = screen(PagesActivity::class.java, shadowOf(app).nextStartedActivity).get()
        // Menu item 1 on the record list is New record, which starts the editor for a result.
        shadowOf(pages).clickMenuItem(1)
        val newRecord = shadowOf(pages).nextStartedActivityForResult.intent
        val page = screen(PageEditActivity::class.java, newRecord)
        val list = page.get().findViewById<ListView>(android.R.id.list)
        assertTrue(AppHost.awaitMain { list.childCount > 0 })
        val name = (0 until list.childCount).first { list.getChildAt(it).findViewById<TextView>(R.id.element_label)?.text == "Customer name" }
        // Tapping the Customer name row starts the text editor for a result.
        list.performItemClick(list.getChildAt(name), name, list.getItemIdAtPosition(name))
        val typing = shadowOf(page.get()).nextStartedActivityForResult.intent
        // The page goes to the background while the text editor is in front, and it is restarted
        // only after the editor's result has been delivered to it.
        page.pause().stop()
        val editor = screen(TextEditor::class.java, typing).get()
        editor.findViewById<EditText>(R.id.edit_text).setText("Cold store 3")
        editor.onSaveClick(null)
        shadowOf(page.get()).receiveResult(typing, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        page.restart().resume()
        val button = gatt.getService(UUID.fromString(eti("d700"))).getCharacteristic(UUID.fromString(eti("d705")))
        // A value other than the (0, 0) first read, sent as a change notification, acts as the
        // probe's button press; the open record puts the current reading into its probe row.
        button.value = byteArrayOf(1, 0)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, button)
        assertTrue("the row shows the reading", AppHost.awaitMain {
            probeRow(list).findViewById<TextView>(R.id.element_details).text.contains("-18.50") })

        // Done stores the record; reopened from the record list, its row shows the reading again.
        (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<Button>().single().performClick()
        assertTrue(page.get().isFinishing)
        // Passes the editor's OK result back to the record list, which then reloads its records;
        // with one item beyond the records, a count of 2 means the one new record.
        shadowOf(pages).receiveResult(newRecord, Activity.RESULT_OK, null)
        val records = pages.findViewById<RecyclerView>(R.id.rv_records)
        assertTrue(AppHost.awaitMain { records.adapter!!.itemCount == 2 })
        // Tapping the record's first field cell opens it again in a new editor.
        records.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<RecyclerView>(R.id.rv_data_fields).getChildAt(0).performClick()
        val reopened = screen(PageEditActivity::class.java, shadowOf(pages).nextStartedActivityForResult.intent)
            .get().findViewById<ListView>(android.R.id.list)
        assertTrue("the reopened record shows the reading", AppHost.awaitMain {
            reopened.childCount > 0 && probeRow(reopened).findViewById<TextView>(R.id.element_details).text.contains("-18.50") })

        // Sync uploads it: the stand-in has the reading under the element's name.
        shadowOf(forms).clickMenuItem(R.id.activity_form_list_action_sync)
        assertTrue(AppHost.awaitMain { AppHost.syncEnded(forms) })
        // The probe's answer reaches the server as a JSON string, which is parsed here; the
        // reading lies in its nested probe_temp object under celsius.
        assertTrue("the stand-in has the reading",
            server.records(101).any { it.has("probe_temp") && it.get("customer_name").asString == "Cold store 3" &&
                JsonParser.parseString(it.get("probe_temp").asString).asJsonObject
                    .getAsJsonObject("probe_temp").get("celsius").asString == "-18.50" })
    }
}
