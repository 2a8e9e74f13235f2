/*
 * Lets a Rhino script print labels on a Zebra printer: print checks the quantity, resolves the ZPL
 * and the image data, then hands a ZebraPrintSpecs to the configured printer. Every field is
 * lateinit, so setUp must run before print is called. Print does its work in a coroutine on the IO
 * dispatcher of the supplied scope, and reports validation failures and some print failures
 * through the callback on the Main dispatcher. When the script leaves out the ZPL or the image
 * array, both fall back to data read from page.referenceId3.
 */
package com.dalledor.apps.iform.core.ScriptableObjects

import com.zebra.sdk.comm.ConnectionException
import com.dalledor.apps.iform.core.data.ZCElement
import com.dalledor.apps.iform.core.data.ZCFormula
import com.dalledor.apps.iform.core.data.ZCPage
import com.dalledor.apps.iform.core.interfaces.Printer
import com.dalledor.apps.iform.core.zebraprinting.ZebraImageDataParser
import com.dalledor.apps.iform.core.zebraprinting.ZebraImageInfo
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintError
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintErrorCallback
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintSpecs
import com.dalledor.apps.iform.core.zebraprinting.ZebraZplFileParser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.annotations.JSFunction

import timber.log.Timber

class ZebraPrintObject: ScriptableObject() {
    lateinit var page: ZCPage
    lateinit var elementsOnPage: List<ZCElement>
    lateinit var data: Map<Long, Any>
    lateinit var scope: CoroutineScope
    lateinit var zebraPrinter: Printer<ZebraPrintSpecs>
    lateinit var zcFormula: ZCFormula
    lateinit var callback: ZebraPrintErrorCallback

    /**
     * Rhino uses this string as the JavaScript class name of the object.
     */
    override fun getClassName(): String {
        return "ZebraPrintObject"
    }

    /**
     * Rhino hands JavaScript numbers over as Double, Integer or Long; 2.9 truncates to 2, and any
     * non-numeric value gives 0, which the caller rejects as invalid.
     */
    private fun determineQuantity(quantity: Any?): Int {
        return when(quantity) {
            is Number -> quantity.toInt()
            else -> 0
        }
    }

    private suspend fun determineImageInfoList(imageDataList: NativeArray?): List<ZebraImageInfo> {
        // A null array from the script means the image data is parsed from page.referenceId3
        // instead.
        val imageDataParser = when(imageDataList){
            null -> ZebraImageDataParser(page.referenceId3)
            else -> ZebraImageDataParser(imageDataList)
        }

        return imageDataParser.parse()
    }

    private suspend fun determineZplToUse(zplToUse: Any?): String {
        // Undefined means the script left the argument out, so the ZPL is read from the file at
        // page.referenceId3. A null referenceId3 or a non-string argument gives "", which print
        // reports as MissingZpl.
        return when(zplToUse) {
            is Undefined -> {
                val zplFilePath = page.referenceId3 ?: return ""
                ZebraZplFileParser(zplFilePath).parse()
            }
            is String -> zplToUse
            else -> ""
        }
    }

    /**
     * Exposed to scripts. It returns at once, before any checks run, so a script learns of
     * failures only through the callback.
     */
    @JSFunction
    fun print(quantity: Any, zplFile: Any, imageValues: NativeArray?){
        scope.launch(Dispatchers.IO){
            // Checked before determineQuantity so that an omitted quantity gives MissingQuantity,
            // while a non-numeric one becomes 0 and gives InvalidQuantity.
            if (quantity is Undefined) {
                withContext(Dispatchers.Main) {
                    callback.onError(ZebraPrintError.MissingQuantity())
                }
                return@launch
            }
            val printQuantity = determineQuantity(quantity)
            // For example, 0.5 truncates to 0 and -3 stays -3, so both are rejected here.
            if (printQuantity <= 0) {
                withContext(Dispatchers.Main) {
                    callback.onError(ZebraPrintError.InvalidQuantity())
                }
                return@launch
            }
            val zplToUse = determineZplToUse(zplFile)
            if (zplToUse == "") {
                withContext(Dispatchers.Main) {
                    callback.onError(ZebraPrintError.MissingZpl())
                }
                return@launch
            }

            // Image data is parsed only after the ZPL check passes, so a missing ZPL does no image
            // work.
            val imageDataListToUse = determineImageInfoList(imageValues)

            try {
                // The resolved ZPL string goes to the printer with "E:" put in front of it.
                zebraPrinter.print(ZebraPrintSpecs(
                    quantity = printQuantity,
                    zplFile = "E:$zplToUse",
                    elementsOnPage = elementsOnPage,
                    imageInfoList = imageDataListToUse,
                    dataDict = data,
                ))
            } catch (e: Exception) {
                Timber.e(e)
                // Only these two exception types reach the callback; any other exception is logged
                // and then dropped.
                when (e) {
                    is ConnectionException ->
                        withContext(Dispatchers.Main) {
                            callback.onError(ZebraPrintError.ConnectionError())
                        }
                    is IllegalStateException ->
                        withContext(Dispatchers.Main) {
                            callback.onError(ZebraPrintError.MissingDefaultPrinter())
                        }
                }

            }
        }
    }

    /**
     * Must be called before print, because reading any field that has not been set throws.
     */
    fun setUp(
        p: ZCPage,
        elements: List<ZCElement>,
        d: Map<Long, Any>,
        s: CoroutineScope,
        printer: Printer<ZebraPrintSpecs>,
        formula: ZCFormula,
        callback: ZebraPrintErrorCallback
    ) {
        page = p
        elementsOnPage = elements
        data = d
        scope = s
        zebraPrinter = printer
        zcFormula = formula
        this.callback = callback
    }

}
