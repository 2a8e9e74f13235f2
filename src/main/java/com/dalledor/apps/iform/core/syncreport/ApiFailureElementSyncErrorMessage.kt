package com.dalledor.apps.iform.core.syncreport

import android.os.Parcel
import android.os.Parcelable

/**
 * Failure tied to one element on a page; the subclass redeclares title, url and response so they
 * are written and read back from its own parcel layout.
 */
class ApiFailureElementSyncErrorMessage(
    override val title: String,
    val pageName: String,
    val pageId: Long,
    val elementName: String,
    override val url: String,
    override val response: String
) : ApiFailureSyncErrorMessage(title, url, response), Parcelable {

    /**
     * Returns a readable summary of this failure, including the error details.
     */
    override fun toString(): String = buildString {
        // Header block comes first, then the shared details block, so the report reads title,
        // location, then endpoint and response.
        append(title)
        appendLine()
        append("Form Name: $pageName")
        appendLine()
        append("Page ID: $pageId")
        appendLine()
        append("Element Name: $elementName")
        appendLine()
        append(details)
    }

    /**
     * Flatten this object in to a Parcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Field order here must match createFromParcel exactly: title, page name, page ID, element
        // name, url, response. Reordering either side shifts every later read.
        dest.writeString(title)
        dest.writeString(pageName)
        dest.writeLong(pageId)
        dest.writeString(elementName)
        dest.writeString(url)
        dest.writeString(response)
    }

    /**
     * Reads the six fields in the order writeToParcel writes them; a null string throws on the !!
     * rather than building a partial message.
     */
    class Creator : Parcelable.Creator<ApiFailureElementSyncErrorMessage> {
        /**
         * Create a new object from a Parcel.
         *
         * @param source The Parcel containing the data that this `[ApiFailureElementSyncErrorMessage]` can use
         *   to reconstruct or fuel its properties.
         *
         * @return A [ApiFailureElementSyncErrorMessage] created from a Parcel.
         */

        override fun createFromParcel(source: Parcel) = ApiFailureElementSyncErrorMessage(
            source.readString()!!, // Title
            source.readString()!!, // Page name
            source.readLong(), // Page ID
            source.readString()!!, // Element name
            source.readString()!!, // Endpoint
            source.readString()!! // Response
        )

        /**
         * Creates an empty array of [ApiFailureElementSyncErrorMessage].
         *
         * @param size Length of the array to create.
         */
        override fun newArray(size: Int): Array<ApiFailureElementSyncErrorMessage?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * This field is needed for Android to be able to create new objects,
         * individually or as arrays.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ApiFailureElementSyncErrorMessage> = Creator()
    }
}
