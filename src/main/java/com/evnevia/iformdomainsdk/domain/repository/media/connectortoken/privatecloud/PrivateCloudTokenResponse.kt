/*
 * Gson wrapper for the token reply, whose token sits under the private_token key and is unwrapped
 * by the use case.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PrivateCloudTokenResponse(
    @SerializedName("private_token") @Expose
    val privateCloudToken: PrivateCloudToken
)
