/*
 * Models one page definition that Gson maps from JSON keys named in each SerializedName, such as
 * created_date or dynamic_attributes. Three trailing fields, isSub, isLookup and structureStatus,
 * carry no annotation and hold app-side state. The companion groups structure-status codes,
 * page-type and record-upload strings, and upper-case keys for some properties.
 * getAttributesAsJsonString turns the dynamic attribute list back into JSON text.
 */
package com.evnevia.iformdomainsdk.domain.repository.page

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute
import com.evnevia.iformdomainsdk.domain.repository.Localization

data class Page(
    @SerializedName("id")
    @Expose
    val id: Long,
    @SerializedName("name")
    @Expose
    val name: String,
    @SerializedName("label")
    @Expose
    val label: String,
    @SerializedName("description")
    @Expose
    val description: String,
    @SerializedName("version")
    @Expose
    val version: Int,
    @SerializedName("created_date")
    @Expose
    val createdDate: String,
    @SerializedName("created_by")
    @Expose
    val createdBy: String,
    @SerializedName("modified_date")
    @Expose
    val modifiedDate: String,
    @SerializedName("modified_by")
    @Expose
    val modifiedBy: String,
    @SerializedName("is_disabled")
    @Expose
    val isDisabled: Boolean,
    @SerializedName("reference_id_1")
    @Expose
    val referenceId1: String?,
    @SerializedName("reference_id_2")
    @Expose
    val referenceId2: String?,
    @SerializedName("reference_id_3")
    @Expose
    val referenceId3: String?,
    @SerializedName("reference_id_4")
    @Expose
    val referenceId4: String?,
    @SerializedName("reference_id_5")
    @Expose
    val referenceId5: String?,
    @SerializedName("icon")
    @Expose
    var iconLink: String?,
    @SerializedName("sort_order")
    @Expose
    val sortOrder: Int,
    @SerializedName("page_javascript")
    @Expose
    val pageJavascript: String?,
    @SerializedName("label_icons")
    @Expose
    val labelIconsPrefix: String?,
    @SerializedName("localizations")
    @Expose
    val localizations: List<Localization>,
    @SerializedName("dynamic_attributes")
    @Expose
    val dynamicAttributes: List<DynamicAttribute>,
    /*
    isLookup and isSub are used to identify if the Page is a lookup or sub
     */
    var isSub: Boolean,
    var isLookup: Boolean,
    /*
    if 0, structure status unknown yet by app
     */
    var structureStatus: Int
) {
    // Codes for structureStatus: 0 means not yet determined, 1 means complete, and the negative
    // values mark missing dependencies (-1) or an incomplete structure (-2).
    companion object {
        const val STRUCTURE_STATUS_UNKNOWN = 0
        const val STRUCTURE_STATUS_MISSING_DEPENDENCIES = -1
        const val STRUCTURE_STATUS_INCOMPLETE = -2
        const val STRUCTURE_STATUS_COMPLETE = 1

        const val SINGLESUBMISSION = "PAGETYPE_SINGLESUBMISSION"
        const val NEWFROMLASTRECORD = "PAGETYPE_NEWFROMLASTRECORD"
        const val RECORD_DELETE_ON_UPLOAD = "RECORD_DELETE_ON_UPLOAD"
        const val RECORD_NO_DELETE_ON_UPLOAD = "RECORD_NO_DELETE_ON_UPLOAD"

        /**
         * Upper-case names for some of the properties; of the five reference ids, only 1 and 4
         * have one here.
         */
        const val ID = "ID"
        const val NAME = "NAME"
        const val VERSION = "VERSION"
        const val LABEL = "LABEL"
        const val DESCRIPTION = "DESCRIPTION"
        const val CREATED_DATE = "CREATED_DATE"
        const val CREATED_BY = "CREATED_BY"
        const val MODIFIED_DATE = "MODIFIED_DATE"
        const val MODIFIED_BY = "MODIFIED_BY"
        const val STRUCTURE_STATUS = "STRUCTURE_STATUS"
        const val IS_DISABLED = "IS_DISABLED"
        const val REFERENCE_ID_1 = "REFERENCE_ID_1"
        const val REFERENCE_ID_4 = "REFERENCE_ID_4"
    }

    // Creates a new default Gson on each call and serialises only dynamicAttributes, so an empty
    // list gives "[]" and every other Page field is left out of the result.
    fun getAttributesAsJsonString(): String {
        return Gson().toJson(dynamicAttributes)
    }

}
