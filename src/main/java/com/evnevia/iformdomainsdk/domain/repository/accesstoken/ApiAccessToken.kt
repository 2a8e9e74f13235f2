/*
 * Gson-mapped token response; toStoredAccessToken drops the token type and expires_in, keeping the
 * token, receipt time and user info.
 */
package com.evnevia.iformdomainsdk.domain.repository.accesstoken

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ApiAccessToken(
    @SerializedName("access_token") @Expose val accessToken: String,
    @SerializedName("token_type") @Expose val tokenType: String,
    @SerializedName("expires_in") @Expose val expiresIn: Int,
    @SerializedName("user_info") @Expose val userInfo: UserInfo
){

    /**
     * Not read from JSON; if left at 0, the stored copy counts as expired immediately.
     */
    var timeReceived: Long = 0

    fun toStoredAccessToken(): StoredAccessToken {
        return StoredAccessToken(accessToken, timeReceived, userInfo)
    }
}
