package com.dalledor.apps.iform.core.syncreport

import android.os.Parcel
import android.os.Parcelable

/**
 * Failure tied to a whole page; same as the element variant minus the element name.
 */
class ApiFailurePageSyncErrorMessage(
    override val title: String,
    val pageName: String,
    val pageId: Long,
    override val url: String,
    override val response: String
) : ApiFailureSyncErrorMessage(title, url, response), Parcelable {

    /**
     * Returns a readable summary of this failure, including the error details.
     */
    override fun toString(): String = buildString {
        append(title)
        appendLine()
        append("Form Name: $pageName")
        appendLine()
        append("Page ID: $pageId")
        appendLine()
        append(details)
    }

    /**
     * Flatten this object in to a Parcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Order must stay title, page name, page ID, url, response, matching createFromParcel;
        // adding a field means adding it at the same position on both sides.
        dest.writeString(title)
        dest.writeString(pageName)
        dest.writeLong(pageId)
        dest.writeString(url)
        dest.writeString(response)
    }

    /**
     * Five reads in the writeToParcel order; a null string read throws on the !!.
     */
    class Creator : Parcelable.Creator<ApiFailurePageSyncErrorMessage> {
        /**
         * Create a new object from a Parcel.
         *
         * @param source The Parcel containing the data that this `[ApiFailurePageSyncErrorMessage]` can use
         *   to reconstruct or fuel its properties.
         *
         * @return A [ApiFailurePageSyncErrorMessage] created from a Parcel.
         */

        override fun createFromParcel(source: Parcel) = ApiFailurePageSyncErrorMessage(
            source.readString()!!, // Title
            source.readString()!!, // Page name
            source.readLong(), // Page ID
            source.readString()!!, // Endpoint
            source.readString()!! // Response
        )

        /**
         * Creates an empty array of [ApiFailurePageSyncErrorMessage].
         *
         * @param size Length of the array to create.
         */
        override fun newArray(size: Int): Array<ApiFailurePageSyncErrorMessage?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * This field is needed for Android to be able to create new objects,
         * individually or as arrays.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ApiFailurePageSyncErrorMessage> = Creator()
    }
}
