/*
 * Holds one named attribute read by Gson from snake_case JSON keys. value is a raw JsonElement, so
 * it may be a primitive, an object or an array, and type is kept beside it as a plain string.
 */
package com.evnevia.iformdomainsdk.domain.repository

import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DynamicAttribute(
    @Expose
    @SerializedName("attribute_name")
    val attributeName: String,
    @Expose
    @SerializedName("value")
    val value: JsonElement,
    @Expose
    @SerializedName("type")
    val type: String,
    @Expose
    @SerializedName("last_modified_date")
    val lastModifiedDate: String
) {

    /**
     * Fixed snake_case string constants grouped with the class.
     */
    companion object {
        const val DISABLE_DELETE_RECORDS = "delete_records_button_disable"
        const val UPDATE_ASSIGNED_COMPLETED_RECORDS = "update_assigned_completed_records"
        const val DRAWING_CUSTOM_ICONS = "drawing_custom_icons"
        const val DEFAULT_BACKGROUND_IMAGE = "default_background_image"
        const val MAP_TOP_LOCATION_DISABLE = "map_top_location_disable"
        const val MAP_PRIORITY = "map_priority"
    }
}
