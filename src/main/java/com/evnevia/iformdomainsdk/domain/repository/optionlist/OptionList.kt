/*
 * Holds one option list's metadata, with each server field mapped by Gson to a snake_case JSON key
 * and marked @Expose. structureStatus has no annotations and defaults to -2.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlist

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Only version and structureStatus are var, so they can change after parsing. Every other field is
 * read-only.
 */
data class OptionList(

    @Expose
    @SerializedName("id")
    val id: Long,

    @Expose
    @SerializedName("name")
    val name: String,

    @Expose
    @SerializedName("version")
    var version: Int,
    @Expose
    @SerializedName("created_date")
    val createdDate: String,

    @Expose
    @SerializedName("created_by")
    val createdBy: String,

    @Expose
    @SerializedName("modified_date")
    val modifiedDate: String,

    @Expose
    @SerializedName("modified_by")
    val modifiedBy: String,

    @Expose
    @SerializedName("reference_id")
    val referenceId: String,
    @Expose
    @SerializedName("option_icons")
    val optionIcons: String,

    var structureStatus: Int = -2
)
