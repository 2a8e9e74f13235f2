/*
 * Parcelable sync report message that holds only text: the parcel carries that one string,
 * toString returns it, and CREATOR rebuilds the message from it.
 */
package com.dalledor.apps.iform.core.syncreport

import android.os.Parcel
import android.os.Parcelable

/**
 * A sync report line that is only a text message.
 */
class SimpleSyncMessage(val message: String) : SyncMessage(), Parcelable {

    override fun describeContents() = 0

    override fun toString(): String = message

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(message)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SimpleSyncMessage> = object : Parcelable.Creator<SimpleSyncMessage> {
            // Reads back the single string that writeToParcel wrote; the !! throws if the parcel
            // held null at that point.
            override fun createFromParcel(source: Parcel) = SimpleSyncMessage(source.readString()!!)

            override fun newArray(size: Int): Array<SimpleSyncMessage?> = arrayOfNulls(size)
        }
    }
}
