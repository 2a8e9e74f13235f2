/*
 * Loads a record's page, elements, ZPL text, image info and data field values, builds a
 * ZebraPrintSpecs from them and sends it to the given printer. The work runs on the IO dispatcher
 * inside a coroutine started on the main dispatcher in the view model's scope. The record and page
 * are read one after the other, since each lookup needs the result of the one before it. The four
 * remaining loads then run at the same time. An empty ZPL or an exception from the printer goes to
 * errorCallback, success goes to finishedCallback on the main dispatcher, and cancellation
 * disconnects the printer.
 */
package com.dalledor.apps.iform.core.viewmodels

import androidx.lifecycle.viewModelScope
import com.dalledor.apps.iform.core.interfaces.PrintFinishedCallback
import com.dalledor.apps.iform.core.interfaces.Printer
import com.dalledor.apps.iform.core.repositories.DataFieldRepository
import com.dalledor.apps.iform.core.repositories.ElementRepository
import com.dalledor.apps.iform.core.repositories.PageRepository
import com.dalledor.apps.iform.core.repositories.RecordRepository
import com.dalledor.apps.iform.core.zebraprinting.ZebraImageDataParser
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintError
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintErrorCallback
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintSpecs
import com.dalledor.apps.iform.core.zebraprinting.ZebraZplFileParser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class ZebraPrintDialogViewModel(
    private val recordRepo: RecordRepository,
    private val elementRepo: ElementRepository,
    private val pageRepo: PageRepository,
    private val dataFieldRepo: DataFieldRepository,
) : ZebraConnectionPrintersViewModel() {

    fun print(printer: Printer<ZebraPrintSpecs>,
        recordId: Long,
        finishedCallback: PrintFinishedCallback,
        errorCallback: ZebraPrintErrorCallback
    ) {
        // Because the job lives in viewModelScope, clearing the view model cancels it, which leads
        // to the CancellationException handler below.
        viewModelScope.launch(Dispatchers.Main) {
            try {
                withContext(Dispatchers.IO) {
                    // Get data
                    val record = recordRepo.getRecord(recordId)
                    val page = pageRepo.getPage(record.pageId)
                    // These four loads start together, and the two parsers both read
                    // page.referenceId3.
                    val elementsDeferred = async { elementRepo.getElementsForPage(page.primaryKey) }
                    val zplDeferred = async { ZebraZplFileParser(page.referenceId3).parse() }
                    val imageInfoDeferred = async { ZebraImageDataParser(page.referenceId3).parse() }
                    val dataFieldsDeferred = async { dataFieldRepo.getDataFieldsForRecord(recordId) }

                    // Transform data
                    val dataFields = dataFieldsDeferred.await().associate { it.elementId to it.value }

                    val zpl = zplDeferred.await()
                    // Returning from withContext here skips both printing and finishedCallback.
                    if (zpl == "") {
                        errorCallback.onError(ZebraPrintError.MissingZpl())
                        return@withContext
                    }

                    val label = "E:" + zplDeferred.await()
                    val elements = elementsDeferred.await()
                    val imageInfo = imageInfoDeferred.await()

                    val printSpecs = ZebraPrintSpecs(
                        1,
                        zplFile = label,
                        elementsOnPage = elements,
                        imageInfoList = imageInfo,
                        dataDict = dataFields,
                    )

                    // Write to printer
                    try {
                        printer.print(printSpecs)
                    } catch (e: Exception) {
                        Timber.e(e)
                        errorCallback.onError(ZebraPrintError.ConnectionError())
                        return@withContext
                    }

                    // Inform view
                    withContext(Dispatchers.Main) {
                        finishedCallback.printFinished()
                    }
                }
            }
            catch (e: CancellationException) {
                printer.disconnect()
            }
        }
    }
}
