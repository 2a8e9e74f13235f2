package com.dalledor.apps.iform.core.syncreport

import android.os.Parcel
import android.os.Parcelable

/**
 * Failure tied to an option list, identified by name and ID instead of a page.
 */
class ApiFailureOptionListSyncErrorMessage(
    override val title: String,
    val optionListName: String,
    val optionListId: Long,
    override val url: String,
    override val response: String
) : ApiFailureSyncErrorMessage(title, url, response), Parcelable {

    /**
     * Returns a readable summary of this failure, including the error details.
     */
    override fun toString(): String = buildString {
        // Option list name and ID sit between the title and the shared details block.
        append(title)
        appendLine()
        append("Option List Name: $optionListName")
        appendLine()
        append("Option List ID: $optionListId")
        appendLine()
        append(details)
    }

    /**
     * Flatten this object in to a Parcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Order must stay title, option list name, option list ID, url, response to match
        // createFromParcel; the ID is a long, so reading it as an int would misalign the following
        // strings.
        dest.writeString(title)
        dest.writeString(optionListName)
        dest.writeLong(optionListId)
        dest.writeString(url)
        dest.writeString(response)
    }

    /**
     * Mirrors writeToParcel field for field; a missing string fails on the !! instead of yielding
     * an empty message.
     */
    class Creator : Parcelable.Creator<ApiFailureOptionListSyncErrorMessage> {
        /**
         * Create a new object from a Parcel.
         *
         * @param source The Parcel containing the data that this `[ApiFailureOptionListSyncErrorMessage]` can use
         *   to reconstruct or fuel its properties.
         *
         * @return A [ApiFailureOptionListSyncErrorMessage] created from a Parcel.
         */

        override fun createFromParcel(source: Parcel) = ApiFailureOptionListSyncErrorMessage(
            source.readString()!!, // Title
            source.readString()!!, // Option list name
            source.readLong(), // Option list ID
            source.readString()!!, // Endpoint
            source.readString()!! // Response
        )

        /**
         * Creates an empty array of [ApiFailureOptionListSyncErrorMessage].
         *
         * @param size Length of the array to create.
         */
        override fun newArray(size: Int): Array<ApiFailureOptionListSyncErrorMessage?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * This field is needed for Android to be able to create new objects,
         * individually or as arrays.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ApiFailureOptionListSyncErrorMessage> = Creator()
    }
}
