/*
 * Pairs a page id with its version, both read from upper-case JSON keys.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PageAssignment(
@Expose @SerializedName("PAGE_ID")
val pageId: Long,
@Expose @SerializedName("VERSION")
val version: Int
)
