/*
 * Exposes a print object to a Rhino script and supplies it with the page and element data it
 * needs. createZebraObjectInJs evaluates the script's iformbuilder global and creates a
 * ZebraPrintObject under it. It then starts getPage and getElements together on viewModelScope and
 * passes both results, along with the caller's data map, printer, formula and error callback, to
 * setUp. The launched work ends with the view model, and the same scope is handed to setUp.
 */
package com.dalledor.apps.iform.core.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalledor.apps.iform.core.ScriptableObjects.ZebraPrintObject
import com.dalledor.apps.iform.core.data.ZCElement
import com.dalledor.apps.iform.core.data.ZCFormula
import com.dalledor.apps.iform.core.data.ZCPage
import com.dalledor.apps.iform.core.interfaces.Printer
import com.dalledor.apps.iform.core.repositories.ElementRepository
import com.dalledor.apps.iform.core.repositories.PageRepository
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintErrorCallback
import com.dalledor.apps.iform.core.zebraprinting.ZebraPrintSpecs

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.mozilla.javascript.Scriptable

class ZebraPrintObjectViewModel: ViewModel() {
    // Adds a "zebra" object to the script's iformbuilder object and sets it up once the page and its elements are loaded.
    fun createZebraObjectInJs(
        printer: Printer<ZebraPrintSpecs>,
        pageId: Long,
        dataDict: Map<Long, Any>,
        pageRepo: PageRepository,
        elementRepo: ElementRepository,
        errorCallback: ZebraPrintErrorCallback,
        formula: ZCFormula
    ) {
        val iformbuilder = formula.eval("iformbuilder")
        // If iformbuilder does not evaluate to a Scriptable, or the created object is not a
        // ZebraPrintObject, the method returns with nothing launched.
        if (iformbuilder is Scriptable) {
            val newObj = formula.createNewObject(ZebraPrintObject::class.java, "zebra", iformbuilder)
            if (newObj is ZebraPrintObject) {
                viewModelScope.launch(Dispatchers.Main) {
                    // Both async blocks start before either await, so the two loads can overlap
                    // whenever the repository calls suspend.
                    val pageDeferred: Deferred<ZCPage> = async {
                        getPage(pageId, pageRepo)
                    }
                    val elemsDeferred: Deferred<List<ZCElement>> = async {
                        getElements(pageId, elementRepo)
                    }
                    // If either load throws, await rethrows it and setUp is never reached.
                    val page = pageDeferred.await()
                    val elems = elemsDeferred.await()
                    // setUp runs only after both results are in.
                    newObj.setUp(page, elems, dataDict, viewModelScope, printer, formula, errorCallback)
                }
            }
        }
    }
    suspend fun getElements(pageId: Long, repository: ElementRepository): List<ZCElement> {
        // Runs the repository call on the main dispatcher, and the calling coroutine suspends
        // until it returns.
        return withContext(Dispatchers.Main) {
            repository.getElementsForPage(pageId)
        }
    }
    suspend fun getPage(pageId: Long, repository: PageRepository): ZCPage {
        return withContext(Dispatchers.Main) {
            repository.getPage(pageId)
        }
    }
}
