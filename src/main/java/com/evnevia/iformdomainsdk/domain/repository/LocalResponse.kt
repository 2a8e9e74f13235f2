/*
 * Wraps the result of a local operation as either Success holding a value or Failure holding a
 * message, codes, URL and location. Because T is covariant and Failure extends
 * LocalResponse<Nothing>, one Failure fits any LocalResponse<T>.
 */
package com.evnevia.iformdomainsdk.domain.repository

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.net.URLDecoder

sealed class LocalResponse<out T> {
    data class Success<T>(val data: T) : LocalResponse<T>()

    data class Failure(
        @Expose @SerializedName("message") val message: String,
        @Expose @SerializedName("error_code") val errorCode: Int = UNKNOWN,
        @Expose @SerializedName("url") val url: String = "",
        @Expose @SerializedName("http_code") val httpCode: Int = 400,
        @Expose @SerializedName("page_id") var pageId: Long = -1L,
        var failureData: FailureData = FailureData.None
    ) : LocalResponse<Nothing>() {

        /**
         * Recomputed on each read: it turns '+' into spaces and decodes percent escapes, and
         * URLDecoder throws IllegalArgumentException on a malformed escape.
         */
        val decodedUrl: String get() = URLDecoder.decode(url, "UTF-8")

        companion object {
            const val SSO_AUTH_REQUIRED = -1000
            const val LOCKED_ACCOUNT = -1001
            const val INVALID_USERNAME_PASSWORD = -1002
            const val PERFORM_REMOTE_WIPE = -900
            const val REMOTE_WIPE_COMPLETED = -901
            const val UNKNOWN = -2000
            const val NETWORK_ERROR = -3000
            const val TIMEOUT = -4000
        }
    }
}
