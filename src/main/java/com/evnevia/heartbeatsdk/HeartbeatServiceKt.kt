/*
 * Maps a platform location fix onto the SDK's Location payload.
 */
@file:JvmName("HeartbeatServiceKt")

package com.evnevia.heartbeatsdk

fun android.location.Location.toHeartbeatLocation(config: HeartbeatConfig): Location {
    // Platform time is in milliseconds; dividing by 1000.0 gives fractional seconds, so 1500
    // becomes 1.5.
    return Location(
        userId = config.userId,
        username = config.username,
        latitude = latitude,
        longitude = longitude,
        altitude = altitude,
        horizontalAccuracy = accuracy,
        timestamp = time / 1000.0,
        speed = speed,
        profileId = config.profileId
    )
}
