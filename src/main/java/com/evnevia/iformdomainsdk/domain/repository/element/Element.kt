/*
 * Holds one form element record that Gson reads from and writes to JSON, with each property bound
 * by @SerializedName to a snake_case key and marked @Expose for Gson instances that exclude
 * unexposed fields. The class keeps no state beyond its properties, and its two helpers can be
 * called in any order. One helper turns the dynamic attributes back into JSON text. The other
 * turns the search column, which may arrive as a string, number, array or object, into a single
 * string.
 */
package com.evnevia.iformdomainsdk.domain.repository.element

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute
import com.evnevia.iformdomainsdk.domain.repository.Localization

/**
 * Every property except id and name is nullable, and dataType is the only one that can be
 * reassigned after construction.
 */
data class Element(
    @SerializedName("id") @Expose val id: Long,
    @SerializedName("name") @Expose val name: String,
    @SerializedName("version") @Expose val version: Int?,
    @SerializedName("label") @Expose val label: String?,
    @SerializedName("description") @Expose val description: String?,
    @SerializedName("data_type") @Expose var dataType: Int?,
    @SerializedName("data_size") @Expose val dataSize: Int?,
    @SerializedName("created_date") @Expose val createdDate: String?,
    @SerializedName("created_by") @Expose val createdBy: String?,
    @SerializedName("modified_date") @Expose val modifiedDate: String?,
    @SerializedName("modified_by") @Expose val modifiedBy: String?,
    @SerializedName("widget_type") @Expose val widgetType: String?,
    @SerializedName("sort_order") @Expose val sortOrder: Int?,
    @SerializedName("optionlist_id") @Expose val optionListId: Long?,
    @SerializedName("default_value") @Expose val defaultValue: String?,
    @SerializedName("low_value") @Expose val lowValue: Int?,
    @SerializedName("high_value") @Expose val highValue: Int?,
    @SerializedName("dynamic_value") @Expose val dynamicValue: String?,
    @SerializedName("is_required") @Expose val isRequired: Boolean?,
    @SerializedName("condition_value") @Expose val conditionValue: String?,
    @SerializedName("client_validation") @Expose val clientValidation: String?,
    @SerializedName("is_disabled") @Expose val isDisabled: Boolean?,
    @SerializedName("reference_id_1") @Expose val referenceId1: String?,
    @SerializedName("reference_id_2") @Expose val referenceId2: String?,
    @SerializedName("reference_id_3") @Expose val referenceId3: String?,
    @SerializedName("reference_id_4") @Expose val referenceId4: String?,
    @SerializedName("reference_id_5") @Expose val referenceId5: String?,
    @SerializedName("attachment_link") @Expose val attachmentLink: String?,
    @SerializedName("is_readonly") @Expose val isReadOnly: Boolean?,
    @SerializedName("validation_message") @Expose val validationMessage: String?,
    @SerializedName("is_action") @Expose val isAction: Boolean?,
    @SerializedName("smart_tbl_search") @Expose val smartTableSearch: String?,
    @SerializedName("smart_tbl_search_col") @Expose val smartTableSearchColumn: JsonElement?,
    @SerializedName("is_encrypt") @Expose val isEncrypt: Boolean?,
    @SerializedName("is_hide_typing") @Expose val hideTyping: Boolean?,
    @SerializedName("on_change") @Expose val onChange: String?,
    @SerializedName("keyboard_type") @Expose val keyboardType: Int?,
    @SerializedName("dynamic_label") @Expose val dynamicLabel: String?,
    @SerializedName("weighted_score") @Expose val weightedScore: Int?,
    //Localization
    @SerializedName("localizations") @Expose val localizations: List<Localization>?,
    @SerializedName("dynamic_attributes") @Expose val dynamicAttributes: List<DynamicAttribute>?
) {
    fun getAttributesAsJsonString(): String {
        // A new default Gson is built on each call, so @Expose is not enforced here. A null list
        // is written as the text "null", and an empty list as "[]".
        return Gson().toJson(this.dynamicAttributes)
    }

    fun getSmartTableSearchValue(): String? {
        var value: String? = null
        // Both a missing value (Kotlin null) and an explicit JSON null (JsonNull) lead to a null
        // result.
        if (smartTableSearchColumn != null && !smartTableSearchColumn.isJsonNull) {
            if (smartTableSearchColumn.isJsonPrimitive) {
                // Primitives come back without JSON quoting: "name" gives name, 3 gives "3", and
                // true gives "true".
                value = smartTableSearchColumn.asString
            } else if (smartTableSearchColumn.isJsonArray || smartTableSearchColumn.isJsonObject) {
                // Structured values keep their JSON text, so ["a","b"] gives the string ["a","b"]
                // with its quotes and brackets.
                value = smartTableSearchColumn.toString()
            }
        }
        // Returns null when the column is absent or JSON null.
        return value
    }
}
