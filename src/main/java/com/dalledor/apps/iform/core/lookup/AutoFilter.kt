/*
 * Resolves a lookup element's auto-filter to a single matching record and returns that record's
 * display values as JSON. The target page is named by smartTblSearch; its element ids are mapped
 * to names, and the elements whose names appear in the smartTblSearchCol array are picked for
 * display. LookupHelper builds a query config from these, and the lookup data repository rebuilds
 * a temp table from it to find one filtered record id. A missing page or record yields an empty
 * object.
 */
package com.dalledor.apps.iform.core.lookup

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.dalledor.apps.iform.core.LookupHelper
import com.dalledor.apps.iform.core.data.ZCElement
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AutoFilter(val element2: ZCElement, val lookupHelper: LookupHelper,
                 private val repositoryHolder: RepositoriesHolder) {
    suspend fun filter(): JsonObject {
        val result = JsonObject()
        // smartTblSearchCol holds a JSON array of element names to display, and each entry is read
        // with asString.
        val jsonElement = Gson().fromJson(element2.smartTblSearchCol, JsonArray::class.java)

        val smartTblSearch = element2.smartTblSearch
        val page = repositoryHolder.pageRepository.getPageFromName(smartTblSearch)
        // A primary key of -1 or lower marks a page that was not found, so there is nothing to
        // filter.
        if (page.primaryKey <=-1) {
            return result
        }
        val elements = repositoryHolder.elementRepository.getElementsForPage(page.primaryKey)
        // A LinkedHashMap keeps the page's element order in the map passed to the query builder.
        val allElementsIdDcnMap = LinkedHashMap<Long, String>(elements.size)
        val displayElementIds = ArrayList<ZCElement>()
        val displayElementDcn = ArrayList<String>()
        for (element in elements) {
            allElementsIdDcnMap[element.primaryKey] = element.name
            // An element is added once per matching name, so a name repeated in the array adds
            // that element twice.
            for (dCn in jsonElement) {
                if (dCn.asString == element.name) {
                    displayElementIds.add(element)
                    displayElementDcn.add(element.name)
                }
            }
        }

            // Only buildLookupQuery runs on Dispatchers.Main; the rest of filter stays on the
            // caller's dispatcher.
            val config = withContext(Dispatchers.Main) {
                lookupHelper.buildLookupQuery(
                    element2.primaryKey,
                    allElementsIdDcnMap,
                    displayElementDcn,
                    page.primaryKey,
                    element2.dynamicAttributesMap
                )
            }

        // Dropping the table first means it is rebuilt from the current query on every call.
        repositoryHolder.lookupDataRepository.dropTempTable(config.tempTableName)
        repositoryHolder.lookupDataRepository.createTempTable(config.buildTempLookupTableStatement())
        val recordId = repositoryHolder.lookupDataRepository.getSingleFilteredRecordId(
            config.tempTableName
        )
        // A negative id means no single record matched the filter.
        if (recordId <= -1) {
            return result
        }
        val record = repositoryHolder.recordRepository.getRecord(recordId)
        // a null condition will ideally have occurred when filteredRecordId has been returned as -1
        // but this case will be handled anyway
        if (record == null) {
            return result
        }
        // Once a record is found, server_record_id is written before any display field.
        result.addProperty("server_record_id", record.serverId)

            val dataFields = repositoryHolder.dataFieldRepository.getDataFieldsForRecord(recordId)

        for (displayedElement in displayElementIds) {
            val dcn = displayedElement.name
            // Values are matched by element id. A displayed element with no stored value gets JSON
            // null under its name instead.
            val df = dataFields.find { df -> df.elementId == displayedElement.primaryKey }
            if (df != null) {
                result.addProperty(
                    dcn, displayedElement.getDisplayData(
                        df.value, displayedElement.shouldHideTyping(), displayedElement.dynamicAttributesMap
                    )
                )
            } else {
                result.add(dcn, JsonNull.INSTANCE)
            }
        }
        return result
    }

}
