/*
 * Gson request body carrying country and region; isRefetch is sent as false unless the caller sets
 * it.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PrivateCloudRequestBody(
    @SerializedName("country") @Expose val country: String,
    @SerializedName("region") @Expose val region: String,
    @SerializedName("isRefetch") @Expose val isRefetch: Boolean = false
)
