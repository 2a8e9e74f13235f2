/*
 * Holds one sync failure as a URL and a message, and Gson reads and writes both fields under the
 * same JSON names.
 */
package com.dalledor.apps.iform.core.server

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SyncError(
        @Expose @SerializedName("url") val url: String,
        @Expose @SerializedName("message") val message: String
) {
    /**
     * Two errors are equal only when url and message both match, and hashCode uses the same two
     * fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SyncError) return false

        if (url != other.url) return false
        if (message != other.message) return false

        return true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + message.hashCode()
        return result
    }

    override fun toString(): String {
        return "SyncError(url=$url, message=$message)"
    }
}
