/*
 * Private-cloud token as parsed by Gson and stored locally: the auth token and storage URL, plus
 * mutable fields that the use case stamps after fetching.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PrivateCloudToken(
    @SerializedName("AUTH_TOKEN") @Expose
    val token: String,
    @SerializedName("STORAGE_URL") @Expose
    val storageUrl: String,
    @SerializedName("country") @Expose var country: String,
    @SerializedName("region") @Expose var region: String,
    @SerializedName("requester") @Expose var requester: String,
    @SerializedName("time_received") @Expose var timeReceived: Long
) {
    /**
     * Expired once the clock passes timeReceived plus 86000 ms; a token received at 1,000,000 ms
     * is still valid at 1,086,000 and expired at 1,086,001.
     */
    val isExpired: Boolean
        get() = System.currentTimeMillis() > timeReceived + 86000
}
