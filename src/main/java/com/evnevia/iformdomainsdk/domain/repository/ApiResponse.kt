/*
 * Wraps the outcome of a Retrofit call as Success, ApiError or Failure, and each one turns itself
 * into a LocalResponse through toLocalResponse. Success hands back the response body. ApiError
 * reads the error body and builds a message and error code from whatever JSON shape it holds.
 * Failure uses the exception's message. The default error code is -2000; a body of exactly
 * "Network Error" gives -3000, and a "timeout" message gives -4000.
 */
package com.evnevia.iformdomainsdk.domain.repository

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException
import com.evnevia.iformdomainsdk.domain.ErrorResponseFormatter
import retrofit2.Response

sealed class ApiResponse<out T> {

    abstract fun toLocalResponse(): LocalResponse<T>

    /**
     * Use Success class to wrap the [data] information we get back from server
     */
    class Success<out T>(
            val data: Response<@UnsafeVariance T>
    ) : ApiResponse<T>() {
        override fun toLocalResponse() = LocalResponse.Success(data.body()!!)
    }

    /**
     * Use ApiError to wrap error json message, ie. server communication is ok but server hit an error
     */
    class ApiError<out T>(
            val errorResponse: Response<@UnsafeVariance T>
    ) : ApiResponse<T>() {
        override fun toLocalResponse(): LocalResponse<T>  {
            var msg: String? = "Unknown Error"
            var errorCode = -2000
            // The error body is read into a string once, and only that string is used afterwards.
            val errorBodyFull = errorResponse.errorBody()!!.string()
            try {
                val jelem = Gson().fromJson(errorBodyFull, JsonElement::class.java)
                // A JSON object gives both the code and the message from ErrorResponseFormatter.
                // An array joins the messages of its object elements one per line, or sets msg to
                // null if none had one. A non-empty primitive becomes the message as it is.
                when {
                    jelem is JsonObject -> {
                        val formatted = ErrorResponseFormatter.formatError(jelem)
                        msg = formatted.second
                        errorCode = formatted.first!!
                    }
                    jelem is JsonArray -> {
                        val sb = StringBuilder()
                        for (element in jelem) {
                            if (element.isJsonObject) {
                                ErrorResponseFormatter.formatError(element.asJsonObject).second?.let {
                                    sb.append(it)
                                    sb.append("\n")
                                }
                            }
                        }
                        msg = if (sb.toString().isNotEmpty()) sb.toString().trim() else null
                    }
                    jelem is JsonPrimitive -> if (jelem.asString.isNotEmpty()) msg = jelem.asString
                }
            } catch (e: JsonSyntaxException) {
                // A body that is not valid JSON becomes the message as it is when non-empty;
                // otherwise "Unknown Error" stays.
                if (errorBodyFull.isNotEmpty()) msg = errorBodyFull
            }

            // This is checked after parsing, so this exact body always wins and sets code -3000.
            if (errorBodyFull == "Network Error") {
                msg = errorBodyFull
                errorCode = -3000
            }

            // msg is null only when the formatter gave no message for an object or array. In that
            // case the formatter's string overload builds one from the raw body, and the error
            // code is left to Failure's own default.
            return if (msg != null) {
                LocalResponse.Failure(msg, errorCode, errorResponse.raw().request.url.toString(), errorResponse.code())
            } else {
                errorBodyFull.also { errorResponse.errorBody()!!.close() }
                val error = ErrorResponseFormatter.formatError(errorBodyFull)
                LocalResponse.Failure(error, url = errorResponse.raw().request.url.toString(), httpCode = errorResponse.code())
            }
        }
    }

    /**
     * Use exception to wrap normal exception information, eg. network connection failure
     */
    class Failure<out T> (
            val exception: Exception,
            val url: String = ""
    ) : ApiResponse<T>() {
        override fun toLocalResponse(): LocalResponse<T>  {
            var msg = "Unknown Error"

            // A message equal to "timeout", ignoring case, maps to -4000, and any other message to
            // -2000. With no message, code -2000 and "Unknown Error" are kept.
            var errorCode = if (exception.message != null) {
                msg = exception.message!!
                when {
                    exception.message.equals("timeout", true) -> -4000
                    else -> -2000
                }
            } else {
                -2000
            }

            // The httpCode is always -1 here, and url is empty unless it was given when the
            // Failure was built.
            return LocalResponse.Failure(msg, errorCode, url, -1)
        }
    }

    companion object {
        const val INVALID_USERNAME_PASSWORD = "Invalid username/password combination"
        const val SSO_AUTH = "SSO Authentication required"
        const val LOCKED_ACCOUNT = "Account is locked"
    }
}
