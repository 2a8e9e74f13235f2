/*
 * Carries the toolbar colours and title that every editor screen needs, and flattens them into a
 * Parcel so they can travel in a Bundle. Subclasses add their own fields by overriding
 * writeToParcel and CREATOR.
 */
package com.evnevia.iform.apps.elements

import android.os.Parcel
import android.os.Parcelable

/* Contains all common parameters shared by editors */
open class EditorArgs(
    open val backgroundColor: Int,
    open val titleColor: Int,
    open val title: String
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The write order here must match the read order in Creator.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(backgroundColor)
        parcel.writeInt(titleColor)
        parcel.writeString(title)
    }

    class Creator : Parcelable.Creator<EditorArgs> {
        override fun createFromParcel(parcel: Parcel) =
            EditorArgs(parcel.readInt(), parcel.readInt(), parcel.readString()!!)

        override fun newArray(size: Int): Array<EditorArgs?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EditorArgs> = Creator()
    }
}
