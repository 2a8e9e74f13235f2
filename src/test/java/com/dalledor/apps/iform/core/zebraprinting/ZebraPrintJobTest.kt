package com.dalledor.apps.iform.core.zebraprinting

import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Color
import com.dalledor.apps.iform.core.data.ZCElement
import com.zebra.sdk.comm.BluetoothConnectionInsecure
import com.zebra.sdk.comm.SimulatedPrinter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's Zebra print (ZebraPrinter.print) to a bonded Bluetooth printer, read back as the ZPL
 * the printer stand-in received.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZebraPrintJobTest {

    private fun element(id: Long, name: String) = ZCElement(id).apply { setName(name) }

    private fun specs(quantity: Int): ZebraPrintSpecs {
        // An 8-pixel-wide logo whose left half is black.
        val logo = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888)
        logo.eraseColor(Color.WHITE)
        for (x in 0 until 4) logo.setPixel(x, 0, Color.BLACK)
        return ZebraPrintSpecs(
            quantity = quantity,
            zplFile = "E:LABEL.ZPL",
            elementsOnPage = listOf(element(1, "customer_name"), element(2, "qty"), element(3, "logo")),
            imageInfoList = listOf(ZebraImageInfo("logo", "R:LOGO.GRF", 8, 1)),
            dataDict = mapOf(1L to "Bob", 2L to 5, 3L to logo)
        )
    }

    @Test
    fun storedFormatIsFilledAndPrintedPerCopy() = runBlocking {
        val mac = "00:11:22:33:44:55"
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(mac)))
        // The label format was downloaded to the printer beforehand.
        BluetoothConnectionInsecure(mac).run {
            open()
            write("^XA^DFE:LABEL.ZPL^FS^FO20,20^A0N,30^FN1\"customer_name\"^FS^FO20,60^FN2\"qty\"^FS^XZ".toByteArray())
            close()
        }

        ZebraPrinter(mac).print(specs(quantity = 2))

        val job = "^XA^XFE:LABEL.ZPL^FS^FN1^FDBob^FS^FN2^FD5^FS^XZ"
        assertEquals("^XA^HFE:LABEL.ZPL^XZ" + "~DGR:LOGO.GRF,1,1,F0" + job + job,
            SimulatedPrinter.at(mac).received().substringAfter("^XZ"))
    }
}
