/*
 * Links a page-group entry to a group and a page by their ids; the field names drop the PAGEGROUP_
 * prefix that the JSON keys carry.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PageGroupDetail(
@Expose @SerializedName("PAGEGROUP_ID")
val id: Long,
@Expose @SerializedName("PAGEGROUP_GROUP_ID")
val groupId: Long,
@Expose @SerializedName("PAGEGROUP_PAGE_ID")
val pageId: Long
)
