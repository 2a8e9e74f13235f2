/*
 * Gson maps the JSON keys SUB_PAGE_ID and VERSION onto pageId and version, so the property name
 * differs from its key.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

    data class SubPage(
        @Expose
        @SerializedName("SUB_PAGE_ID")
        val pageId: Long,
        @Expose
        @SerializedName("VERSION")
        val version: Int
    )
