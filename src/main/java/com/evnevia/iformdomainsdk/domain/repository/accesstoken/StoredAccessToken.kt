/*
 * Device-stored token whose expiry is the receipt time plus a fixed window, not expires_in.
 */
package com.evnevia.iformdomainsdk.domain.repository.accesstoken

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class StoredAccessToken(
    @SerializedName("access_token") @Expose val accessToken: String,
    @SerializedName("time_received") @Expose val timeReceived: Long,
    @SerializedName("user_info") @Expose val userInfo: UserInfo
){
    fun isExpired(): Boolean {
        // DURATION is in milliseconds: 2,700,000 ms means a token expires 45 minutes after
        // receipt.
        return System.currentTimeMillis() > timeReceived + DURATION
    }
    companion object {
        const val DURATION = 2700000
    }
}
