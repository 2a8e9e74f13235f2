/*
 * Builds display text and numeric codes from server error payloads. The two string-taking
 * formatError overloads flatten a JSON object's values into lines and fall back to the raw text.
 * The JsonObject overload takes its message from error_description or error_message and maps it to
 * a code that defaults to -2000. No state is kept between calls.
 */
package com.evnevia.iformdomainsdk.domain

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

/**
 * Turns error responses into readable messages and error codes.
 */
object ErrorResponseFormatter {

    // Joins the values of a JSON object into lines; returns the input unchanged if it isn't such an object.
    private fun doFormat(raw: String): String {
        val sb = StringBuilder()
        try {
            val json = Gson().fromJson(raw, JsonObject::class.java)
            json.entrySet().forEach {
                // A nested object value makes asString throw, so the catch returns the whole input
                // unchanged.
                sb.append(it.value.asString).append("\n")
            }
            return sb.toString().trim()
        } catch (ignored: Exception) {
            return raw
        }
    }

    // Reads the code from a message of three dot-separated parts whose last part is "label: code".
    private fun findErrorCodeInMessage(message: String): Int? {
        // For example, "Login failed. Try again. Code: 42" splits into three tokens, and the last
        // one yields 42. A fourth period in the text gives null.
        val tokens = message.split(".")
        if (tokens.size == 3) {
            val parts = tokens[2].trim().split(":")
            if (parts.size == 2) {
                return parts[1].trim().toIntOrNull()
            }
        }
        return null
    }

    fun formatError(failure: LocalResponse.Failure) = doFormat(failure.message)

    fun formatError(message: String) = doFormat(message)

    fun formatError(json: JsonObject): Pair<Int?, String?> {
        // The default of -2000 remains when no rule below matches, including when neither key is
        // present.
        var errorCode: Int? = -2000
        var errorMessage: String? = null
        if (json.has("error_description")) {
            errorMessage = json["error_description"].asString
            errorCode = when (json["error_description"].asString) {
                "SSO Authentication required" -> -1000
                "Account is locked" -> -1001
                "Invalid username/password combination" -> -1002
                else -> {
                    // Longer descriptions that contain the phrase still map to -1002.
                    if (json["error_description"].asString.contains("Invalid username/password combination")) {
                        -1002
                    } else {
                        errorCode
                    }
                }
            }
        } else if (json.has("error_message")) {
            errorMessage = json["error_message"].asString
            val errorCodeFromJson = findErrorCodeInMessage(json["error_message"].asString)
            if (errorCodeFromJson != null) {
                // An unparsable code keeps -2000 but still returns the message.
                errorCode = errorCodeFromJson
            }
        }
        return Pair(errorCode, errorMessage)
    }
}
