/*
 * Media token read by Gson from server fields, with location and requester set afterwards by
 * GetMediaConnectorTokenUseCase before it is stored.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class MediaToken(
    @Expose
    @SerializedName("MODIFIED_DATE") val serverModifiedDate: Long,
    @Expose
    @SerializedName("CURRENT_DATE") val serverCurrentDate: Long,
    @Expose
    @SerializedName("ACCESS_TOKEN") val token: String,
    @Expose
    @SerializedName("location") var location: Int,
    @SerializedName("requester") var requester: String,
) {
    /**
     * Compares device time in seconds with serverModifiedDate: with serverModifiedDate 1000, a
     * clock at 4501 s gives 3501 > 3500, so the token is expired, while at 4500 s it is still
     * valid.
     */
    fun isExpired(): Boolean = ((System.currentTimeMillis().toDouble() / 1000) - serverModifiedDate) > (3600 - 100)
}
