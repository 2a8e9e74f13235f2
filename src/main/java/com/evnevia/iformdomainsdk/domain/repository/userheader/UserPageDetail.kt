/*
 * Holds one user-to-page assignment record that Gson maps from JSON: assignment, user and page ids
 * plus four flags.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The four flags stay Int as sent in JSON, so callers compare numbers, not Booleans.
 */
data class UserPageDetail(
    @Expose @SerializedName("USERPAGE_ASSIGNMENT_ID") val id: Long,
    @Expose @SerializedName("USERPAGE_USER_ID") val userId: Long,
    @Expose @SerializedName("USERPAGE_PAGE_ID") val pageId: Long,
    @Expose @SerializedName("USERPAGE_IS_COLLECT") val isCollect: Int,
    @Expose @SerializedName("USERPAGE_IS_VIEW") val isView: Int,
    @Expose @SerializedName("USERPAGE_IS_CREATE_TICKET") val isCreateTicket: Int,
    @Expose @SerializedName("USERPAGE_IS_SERVICE_TICKET") val isServiceTicket: Int
)
