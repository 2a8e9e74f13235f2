/*
 * Gson maps the upper-case JSON keys ID and VERSION onto a profile's id and version.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

    data class Profile(
        @Expose
        @SerializedName("ID")
        val id: Long,
        @Expose
        @SerializedName("VERSION")
        val version: Int
    )
