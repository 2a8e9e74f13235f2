package com.evnevia.heartbeatsdk

import android.os.Parcel
import android.os.Parcelable

/**
 * Configuration for Heartbeat SDK, determines what api url to use and where to pull location
 * data from.
 *
 * @param enabled turn off to disable tracking and communicating location updates
 * @param url api url to send location updates to
 * @param username username
 * @param userId user id
 * @param profileId profile id
 * @param updateIntervalMillis interval (in milliseconds) to check for location updates
 */
data class HeartbeatConfig(
    val enabled: Boolean,
    val url: String,
    val username: String,
    val userId: Long,
    val profileId: Long,
    val updateIntervalMillis: Long
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<HeartbeatConfig> {
        override fun createFromParcel(parcel: Parcel): HeartbeatConfig {
            // Fields must be read in exactly the order and types writeToParcel writes them;
            // enabled travels as an int, 1 for true and 0 for false.
            return HeartbeatConfig(parcel.readInt() != 0,
                                   parcel.readString()!!,
                                   parcel.readString()!!,
                                   parcel.readLong(),
                                   parcel.readLong(),
                                   parcel.readLong())
        }

        override fun newArray(size: Int): Array<HeartbeatConfig?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any change to the order or types here needs the same change in createFromParcel, or the
     * following fields are read wrongly.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (enabled) 1 else 0)
        parcel.writeString(url)
        parcel.writeString(username)
        parcel.writeLong(userId)
        parcel.writeLong(profileId)
        parcel.writeLong(updateIntervalMillis)
    }


}
