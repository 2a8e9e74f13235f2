/*
 * Models submitted form values as a parcelable sealed type whose media case moves its file lazily.
 * A destination given to setDestination takes effect on the next read of data: the source is
 * copied there, deleted unless its name starts with "media_" in any letter case, and then replaced
 * by the destination. Parceling writes only the current source, so a pending destination is not
 * carried across.
 */
package com.evnevia.iform.apps.commonresources

import android.os.Parcel
import android.os.Parcelable
import java.io.File
import java.io.IOException

/**
 * An abstraction representing the data submitted to a form.
 */
sealed class FormData<T> : Parcelable {

    abstract val data: T

    class MediaData(private var source: File) : FormData<File>() {

        private var destination: File? = null

        override val data: File
            get() {
                val destination = destination

                // Runs only when a different destination is pending; on IOException the source and
                // the pending destination stay as they were, so the next read tries again.
                if (source != destination && destination != null) {
                    try {
                        source.inputStream().use { input ->
                            destination.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                        if (!isInternalMedia(source)) {
                            source.delete()
                        }
                        source = destination
                        this.destination = null
                    } catch (_: IOException) {}
                }

                return source
            }

        private fun isInternalMedia(file: File): Boolean {
            return file.name.startsWith("media_", true)
        }

        fun setDestination(destination: File?) {
            this.destination = destination
        }

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeSerializable(source)
        }

        @Suppress("DEPRECATION")
        companion object CREATOR : Parcelable.Creator<MediaData> {

            override fun createFromParcel(parcel: Parcel): MediaData {
                return MediaData(parcel.readSerializable() as File)
            }

            override fun newArray(size: Int): Array<MediaData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
