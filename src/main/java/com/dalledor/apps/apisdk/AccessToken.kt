package com.dalledor.apps.apisdk

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * OAuth token reply. The receive time is set by the caller before the token is cached; expiry is
 * counted from it (45 minutes), not from the server's expires_in.
 */
class AccessToken(
    @SerializedName("access_token") @Expose val accessToken: String?
) {
    @SerializedName("time_received") @Expose
    var timeReceived: Long = 0

    fun isExpired(now: Long): Boolean = now > timeReceived + DURATION

    companion object {
        const val DURATION = 45 * 60 * 1000L
    }
}
