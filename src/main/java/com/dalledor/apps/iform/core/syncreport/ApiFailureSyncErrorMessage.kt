package com.dalledor.apps.iform.core.syncreport

import android.os.Parcel
import android.os.Parcelable

open class ApiFailureSyncErrorMessage(
    open val title: String,
    open val url: String,
    open val response: String,
) : SyncMessage(), Parcelable {

    /**
     * Rebuilt on every access from url and response, so subclasses that override those properties
     * show their own values here.
     */
    val details: String
        get() = buildString {
            // Each line ends with a newline, so callers that append this last get a trailing line
            // break.
            appendLine("Error Details")
            appendLine("Endpoint URL: $url")
            appendLine("Response: $response")
        }

    /**
     * No file descriptors are written, so 0 is the only content flag.
     */
    override fun describeContents() = 0

    override fun toString(): String = buildString {
        append(title)
        appendLine()
        append(details)
    }

    /**
     * Writes only the three base fields; subclasses override this with their own full layout
     * rather than calling super.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(url)
        dest.writeString(response)
    }

    class Creator : Parcelable.Creator<ApiFailureSyncErrorMessage> {
        /**
         * Create a new object from a Parcel.
         *
         * @param source The Parcel containing the data that this `[ApiFailureSyncErrorMessage]` can use
         *   to reconstruct or fuel its properties.
         *
         * @return A [ApiFailureSyncErrorMessage] created from a Parcel.
         */

        override fun createFromParcel(source: Parcel) = ApiFailureSyncErrorMessage(
            source.readString()!!, // Title
            source.readString()!!, // Endpoint
            source.readString()!!, // Response
        )

        /**
         * Creates an empty array of [ApiFailureSyncErrorMessage].
         *
         * @param size Length of the array to create.
         */
        override fun newArray(size: Int): Array<ApiFailureSyncErrorMessage?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Each subclass declares its own CREATOR because Android looks the field up on the concrete
     * class being unparcelled.
     */
    companion object {
        /**
         * This field is needed for Android to be able to create new objects,
         * individually or as arrays.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ApiFailureSyncErrorMessage> = Creator()
    }
}
