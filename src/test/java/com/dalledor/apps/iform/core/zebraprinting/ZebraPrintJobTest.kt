/*
 * Before the app starts, the test registers one bonded Bluetooth device and, over a connection to
 * the same address, stores a label format on `SimulatedPrinter`. It then signs in against the
 * class-wide `server` from `JobTestBase`, waits for the form's record download and builds
 * `PagesActivity` from the intent the forms list started. The local `choosePrinter` helper drives
 * the list's long-press menu into the print dialog, and the test uses it twice. The first attempt
 * has no printer selected and must end in the error alert. The second attempt selects the only
 * listed printer, and the bytes that `SimulatedPrinter` received are then compared.
 */
package com.dalledor.apps.iform.core.zebraprinting

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.PagesActivity
import com.dalledor.apps.iform.main.AppHost
import com.dalledor.apps.iform.main.JobTestBase
import com.zebra.sdk.comm.BluetoothConnectionInsecure
import com.zebra.sdk.comm.SimulatedPrinter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * A synced record printed from the record list of its form (page reference `SITELBL.ZPL`): Print
 * without a chosen printer shows the print error over the list, and printing to a bonded printer
 * sends the record's values, read back as the ZPL the printer stand-in received.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
class ZebraPrintJobTest : JobTestBase() {

    @Test
    fun recordIsPrintedFromTheRecordList() {
        // This address ties the bonded device, the connection that stores the format, and the
        // final `SimulatedPrinter.at` lookup together, so all three must use the same value.
        val mac = "00:11:22:33:44:66"
        val bluetooth = BluetoothAdapter.getDefaultAdapter()
        val device = bluetooth.getRemoteDevice(mac)
        shadowOf(device).setName("Label printer")
        // The class value is built through `ReflectionHelpers` rather than a plain constructor
        // call, and the int is passed through unchanged.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java,
            ClassParameter.from(Int::class.javaPrimitiveType, 0x680)))
        shadowOf(bluetooth).setBondedDevices(setOf(device))
        // The label format was downloaded to the printer beforehand.
        BluetoothConnectionInsecure(mac).run {
            open()
            // The stored format names fields 1 and 2; the expected output at the end fills exactly
            // these two field numbers.
            write("^XA^DFE:SITELBL.ZPL^FS^FO20,20^A0N,30^FN1\"customer_name\"^FS^FO20,60^FN2\"condition\"^FS^XZ".toByteArray())
            close()
        }

        // The user has switched on "Download records" in the settings: the sync brings alice's assigned record.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("downloadRecords", true).apply()
        // The preference is written before `signIn` because `signIn` returns only after the first
        // sync, and that sync must already download the record.
        val forms = AppHost.signIn(server)
        val grid = forms.findViewById<GridView>(R.id.form_grid)
        // The form's tile once its assigned record is downloaded.
        assertTrue(AppHost.awaitMain { AppHost.formTile(forms, "Site inspection")?.let {
            grid.getChildAt(it).findViewById<TextView>(R.id.form_info_record_download_text_view)?.text == "1" } == true })
        AppHost.openForm(forms, "Site inspection")
        // `openForm` only records the started intent, so the test builds the pages activity itself
        // from `nextStartedActivity`.
        val pagesController = Robolectric.buildActivity(PagesActivity::class.java, shadowOf(forms).nextStartedActivity)
        // The theme is set before `setup()` runs `onCreate`, so the layout inflates under it.
        pagesController.get().setTheme(R.style.AppTheme_NoActionBar)
        val pages = pagesController.setup().get()
        val records = pages.findViewById<RecyclerView>(R.id.rv_records)
        // Waiting until a holder exists at adapter position 1 means the record row has been bound
        // before it is touched.
        assertTrue(AppHost.awaitMain { records.findViewHolderForAdapterPosition(1) != null })

        /** Long-presses the record, picks Print: the "Choose a printer" dialog. */
        fun choosePrinter(): AlertDialog {
            val cells = records.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<RecyclerView>(R.id.rv_data_fields)
            cells.getChildAt(0).performLongClick()
            val items = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            // Print is found by its label rather than a fixed index, and `first` throws if the
            // menu has no such item.
            val print = (0 until items.count).first { items.adapter.getItem(it) == app.getString(R.string.print) }
            items.performItemClick(items.getChildAt(print), print, items.getItemIdAtPosition(print))
            // Idling runs the posted work that attaches the print dialog fragment, so the tag
            // lookup below can find it.
            shadowOf(Looper.getMainLooper()).idle()
            return (pages.supportFragmentManager.findFragmentByTag("zebra_print_dialog_fragment") as DialogFragment).dialog as AlertDialog
        }

        // Confirming with no printer selected must lead to the cannot-connect alert.
        choosePrinter().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppHost.awaitMain { pages.supportFragmentManager.findFragmentByTag("alert_dialog_fragment") != null })
        val alert = (pages.supportFragmentManager.findFragmentByTag("alert_dialog_fragment") as DialogFragment).dialog as AlertDialog
        assertEquals(app.getString(R.string.zebra_cannot_connect), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The alert is closed before the print flow is opened a second time.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // A fresh dialog opens; this time a printer row is tapped before confirming.
        val dialog = choosePrinter()
        val printers = dialog.findViewById<RecyclerView>(R.id.rv_bluetooth_devices)!!
        assertTrue(AppHost.awaitMain { printers.childCount == 1 })
        printers.getChildAt(0).performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The test waits until the dialog is no longer showing before reading what the printer
        // received.
        assertTrue(AppHost.awaitMain { !dialog.isShowing })
        // `substringAfter` drops everything up to and including the first
        // `^XA^HFE:SITELBL.ZPL^XZ`; if that marker is missing, the whole text is returned and the
        // comparison fails.
        assertEquals("^XA^XFE:SITELBL.ZPL^FS^FN1^FDAcme Tools^FS^FN2^FDfair^FS^XZ",
            SimulatedPrinter.at(mac).received().substringAfter("^XA^HFE:SITELBL.ZPL^XZ"))
    }
}
