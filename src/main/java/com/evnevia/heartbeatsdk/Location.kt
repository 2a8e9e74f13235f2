/*
 * Holds one location report in the form Gson writes and reads, each field under its listed JSON
 * key.
 */
package com.evnevia.heartbeatsdk

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Location(
    @Expose
    @SerializedName("userId")
    val userId: Long,
    @Expose
    @SerializedName("username")
    val username: String,
    @Expose
    @SerializedName("latitude")
    val latitude: Double,
    @Expose
    @SerializedName("longitude")
    val longitude: Double,
    @Expose
    @SerializedName("horizontalAccuracy")
    val horizontalAccuracy: Float,
    @Expose
    @SerializedName("altitude")
    val altitude: Double,
    @Expose
    @SerializedName("speed")
    val speed: Float,
    @Expose
    @SerializedName("timestamp")
    val timestamp: Double,
    @Expose
    @SerializedName("profileId")
    val profileId: Long,
    @Expose
    @SerializedName("deviceOs")
    val deviceOs : String = "Android"
)
