/*
 * Prints copies of a format stored on a Zebra printer over an insecure Bluetooth link. print opens
 * the connection, reads the stored format to learn its variable fields, stores the mapped images,
 * fills the fields from the mapped data and prints each copy. The connection is closed whether or
 * not these steps succeed. The connection and printer handle are fields that connect sets and the
 * later steps read.
 */
package com.dalledor.apps.iform.core.zebraprinting

import com.zebra.sdk.comm.BluetoothConnectionInsecure
import com.zebra.sdk.comm.Connection
import com.zebra.sdk.graphics.internal.ZebraImageAndroid
import com.zebra.sdk.printer.ZebraPrinterFactory
import com.dalledor.apps.iform.core.interfaces.Printer
import kotlinx.coroutines.delay

class ZebraPrinter(private val macAddress: String) : Printer<ZebraPrintSpecs> {

    private var connection: Connection? = null
    private var zebraPrinter: com.zebra.sdk.printer.ZebraPrinter? = null

    /**
     * Rejects an empty address. Otherwise it opens the link and gets the printer handle that print
     * relies on, so it must run before any printer call.
     */
    suspend fun connect() {
        if (macAddress == "")
            throw IllegalStateException()
        else {
            connection = BluetoothConnectionInsecure(macAddress)
            connection?.let {

                it.open()
                zebraPrinter = ZebraPrinterFactory.getInstance(it)
            }
        }
    }

    override suspend fun disconnect() {
        connection?.close()
    }

    override suspend fun print(specs: ZebraPrintSpecs) {
        try {
        connect()

        // If the handle or the retrieved format is null, nothing is stored or printed, but the
        // connection is still closed.
        zebraPrinter?.retrieveFormatFromPrinter(specs.zplFile)?.let {
            val strFile = String(it)
            val datas = zebraPrinter?.getVariableFields(strFile)

            val imageZdsList = ZebraImageMapper(
                specs.elementsOnPage,
                specs.dataDict,
                specs.imageInfoList
            ).map()
            // Images are stored on the printer before any copy prints. The cast throws if a pair's
            // second value is not a ZebraImageAndroid.
            imageZdsList.forEach {
                zebraPrinter?.storeImage(
                    it.first,
                    it.second,
                    (it.second as ZebraImageAndroid).width,
                    (it.second as ZebraImageAndroid).height
                )
            }

            // printing
            val dataList = ZebraDataMapper(specs.elementsOnPage, specs.dataDict, datas).map()
            // Prints the copies one at a time with a 500 ms pause after each. A quantity of zero
            // or less prints nothing.
            repeat(specs.quantity) {

                zebraPrinter?.printStoredFormat(specs.zplFile, dataList)
                delay(500)
            }
        }
        } finally {
            // Runs even when an earlier step throws, so the connection is always closed.
            disconnect()
        }
    }
}
