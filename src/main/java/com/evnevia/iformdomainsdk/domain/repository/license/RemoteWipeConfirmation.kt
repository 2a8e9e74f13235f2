/*
 * Holds a remote wipe confirmation that Gson maps under snake_case JSON keys.
 */
package com.evnevia.iformdomainsdk.domain.repository.license

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Only status has a Kotlin default.
 */
data class RemoteWipeConfirmation(
        @Expose
        @SerializedName("device_status_id") val status: Int = -901,

        @Expose
        @SerializedName("username") val username: String,

        @Expose
        @SerializedName("device_id") val deviceId: String
)
