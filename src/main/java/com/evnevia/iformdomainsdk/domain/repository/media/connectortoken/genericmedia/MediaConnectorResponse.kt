/*
 * Gson wrapper for the media_token object that GetMediaConnectorTokenUseCase unwraps into a
 * MediaToken.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class MediaConnectorResponse(
    @Expose
    @SerializedName("media_token") val mediaToken: MediaToken,
)
