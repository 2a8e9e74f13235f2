package com.dalledor.apps.iform.core.zebraprinting

import com.zebra.sdk.printer.FieldDescriptionData
import com.dalledor.apps.iform.core.data.ZCElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Utility class for generating a map with iForm data
 *
 * @property elementsOnPage List of [ZCElement] for current page, to use for mapping data to columns
 * @property data the actual data, keyed by element primary key
 * @property zebraMapping an array holding field numbers and names mapped against iForm columns
 */
class ZebraDataMapper(
    private val elementsOnPage: List<ZCElement>,
    private val data: Map<Long, Any?>,
    private val zebraMapping: Array<FieldDescriptionData>?
) {

    /**
     * @return a Map of fieldNumber as key and data as value to be printed using Zebra printer
     */
    suspend fun map() = withContext(Dispatchers.Default) {
        // This local map hides the property of the same name, so the source values are read
        // through the qualified data property.
        val data = mutableMapOf<Int, String>()
        // A null mapping yields an empty map.
        zebraMapping?.forEach { field ->
            elementsOnPage.find {
                // When several elements share a field name, only the first one found is used, and
                // fields with no match are left out.
                it.name == field.fieldName
            }
                ?.let {
                    // A missing or null value becomes the text "null", not an absent entry.
                    data.put(field.fieldNumber, this@ZebraDataMapper.data[it.primaryKey].toString())
                }
        }
        data
    }

}
