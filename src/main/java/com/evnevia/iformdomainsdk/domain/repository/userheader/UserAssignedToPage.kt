/*
 * Gson maps USER_ID and IS_GROUP here; isGroup stays the raw JSON integer, and nothing shown gives
 * its values a meaning.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

    data class UserAssignedToPage(
        @Expose
        @SerializedName("USER_ID")
        val userId: Long,
        @Expose
        @SerializedName("IS_GROUP")
        val isGroup: Int
    )
