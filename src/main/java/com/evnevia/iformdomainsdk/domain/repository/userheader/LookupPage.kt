/*
 * Describes a page by its id and Int version; IS_LOOKUP arrives as an Int, not a Boolean.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LookupPage(
@Expose @SerializedName("PAGE_ID")
val pageId: Long,
@Expose @SerializedName("VERSION")
val version: Int,
@Expose @SerializedName("IS_LOOKUP")
val isLookup: Int
)
