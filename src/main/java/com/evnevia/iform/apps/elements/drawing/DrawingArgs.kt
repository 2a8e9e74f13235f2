/*
 * Extends the editor parameters with drawing options and parcels them all in one fixed order.
 * These options are the camera and library switches, the icon list, the media folder, an optional
 * existing path and the external storage flag.
 */
package com.evnevia.iform.apps.elements.drawing

import android.os.Parcel
import android.os.Parcelable
import com.evnevia.iform.apps.elements.EditorArgs

class DrawingArgs(
    val disableCamera: Boolean,
    val disableLibrary: Boolean,
    val icons: List<String>,
    val mediaFolder: String,
    val existingPath: String?,
    val saveToExternalStorage: Boolean,
    override val backgroundColor: Int,
    override val titleColor: Int,
    override val title: String
) :
    EditorArgs(backgroundColor, titleColor, title) {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans are written as 1 or 0 and read back as != 0; every write here must keep the
        // same order as the reads in Creator.
        parcel.writeInt(if (disableCamera) 1 else 0)
        parcel.writeInt(if (disableLibrary) 1 else 0)
        parcel.writeStringList(icons)
        parcel.writeString(mediaFolder)
        // existingPath may be null, so it is read back without !!; mediaFolder, icons and title
        // must be non-null.
        parcel.writeString(existingPath)
        parcel.writeInt(if (saveToExternalStorage) 1 else 0)
        parcel.writeInt(backgroundColor)
        parcel.writeInt(titleColor)
        parcel.writeString(title)
    }

    class Creator : Parcelable.Creator<DrawingArgs> {
        override fun createFromParcel(parcel: Parcel) = DrawingArgs(
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.createStringArrayList()!!,
            parcel.readString()!!,
            parcel.readString(),
            parcel.readInt() != 0,
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString()!!
        )

        override fun newArray(size: Int): Array<DrawingArgs?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DrawingArgs> = Creator()
    }
}
