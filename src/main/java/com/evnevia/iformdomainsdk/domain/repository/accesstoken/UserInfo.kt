/*
 * Account identifiers and username returned with the token and kept with the stored copy.
 */
package com.evnevia.iformdomainsdk.domain.repository.accesstoken

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("id") @Expose val id: Long,
    @SerializedName("profile_id") @Expose val profileId: Long,
    @SerializedName("username") @Expose val username: String
)
