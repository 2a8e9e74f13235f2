/*
 * Turns each option list dependency from the server into ZCElementDependency rows. For each entry
 * whose table name matches a form's page name, it links the named element on that page to the
 * form's notify element.
 */
package com.dalledor.apps.iform.core.server

import com.google.gson.JsonArray
import com.dalledor.apps.iform.core.data.ZCElementDependency
import com.dalledor.apps.iform.core.repositories.ElementRepository

//Gets the option list dependencies from the OptionCountDependencyHelper
// and parses them to create ZCElementDependencies.
class OptionListDependencyParser(private val elementRepo: ElementRepository) {
    suspend fun parse(dependencies: JsonArray, dynamicForms: Set<OptionCountData>) : List<ZCElementDependency>{
        val toRet = mutableListOf<ZCElementDependency>()
        for(dependency in dependencies){
            val obj = dependency.asJsonObject
            // For example, "X|Orders.count" becomes "Orders.count", giving table "Orders" and
            // element "count".
            var tableElement = obj.get("element_path").asString
            val index = tableElement.lastIndexOf("|")
            if(index > -1){
                tableElement = tableElement.substring(index+1)
            }
            // The path needs a '.', because the element name is read from the second token.
            val tableElements = tableElement.split(".")
            val tableName = tableElements[0]
            // Every matching form adds its own row, so a table name shared by several forms yields
            // several dependencies.
            for(df in dynamicForms){
                if(df.pageName==tableName){
                    val optionCountElementId = elementRepo.getElementIdFromElementName(tableElements[1],
                        df.pageId)
                    toRet.add(ZCElementDependency(optionCountElementId, df.notifyElementId))
                }
            }
        }
        return toRet
    }
}
