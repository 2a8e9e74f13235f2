/*
 * Builds upload text for a multi-select field from a JSON value whose "json" object holds the
 * selected option keys. It loads the option list's key-to-sort-order map, keeps only keys the map
 * knows, and joins them with commas in sort order; any failure yields "".
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.OptionLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.record.UploadField

class MultiSelectUploadField(
    elementId: Long,
    required: Boolean,
    valueTxt: String?,
    valueNum: Double?,
    private val optionListId: Long,
    private val optionLocalRepository: OptionLocalRepository
) : UploadField(elementId, required, valueTxt, valueNum) {
    override suspend fun getValue(): String {
        // Without text, a number is sent as Double.toString, so 3.0 becomes "3.0"; with neither
        // value the result is "".
        if(valueTxt == null) return if(valueNum != null) valueNum.toString() else ""
        val keySortOrderMap = try {
            optionLocalRepository.getKeySortOrderMap(optionListId)
        }catch (e: Exception) {
            // A repository failure ends the call with "" before the JSON is read.
            return ""
        }
        return try {
            val jsonResponse =
                Gson().fromJson(valueTxt, JsonObject::class.java)
            if (jsonResponse.has("json")) {
                val optionJson = jsonResponse.get("json") as JsonObject
                // Selected option keys, ordered by their sort order in the option list
                val selectedOptionSortOrders = mutableMapOf<Int, String>()
                for (key in optionJson.keySet()) {
                    // Keys missing from the map are dropped; two keys sharing a sort order keep
                    // only the later one.
                    if (keySortOrderMap.containsKey(key)) {
                        val position = keySortOrderMap[key]
                        selectedOptionSortOrders[position!!] = key
                    }
                }
                // Example: map {a=2, b=1} and selected keys a, b, c give "b,a".
                val positions = selectedOptionSortOrders.keys.toMutableList().sorted()
                val selectedOptions = mutableListOf<String>()
                for (position in positions) {
                    selectedOptions.add(selectedOptionSortOrders[position]!!)
                }

               selectedOptions.joinToString(",")
            } else ""
        } catch (e: Exception) {
            ""
        }

    }
}
