/*
 * Builds a one-line log text for an outgoing Retrofit request from the current local time, the
 * decoded url and the logger's user and version fields. For record create or update calls it also
 * appends the client ids of the uploaded record.
 */
package com.evnevia.iformdomainsdk.domain.logging

import com.evnevia.iformdomainsdk.domain.ApiLoggerImpl
import com.evnevia.iformdomainsdk.domain.repository.record.RecordUploadBody
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import retrofit2.Invocation

object LogMessageGenerator {

    fun createMessage(
        url: String,
        invocation: Invocation?
    ): String {
        // The trailing dash separates the fixed fields from the optional record ids, so every
        // other request ends with a dash.
        var message = "request--${LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)}" +
                "-url=${URLDecoder.decode(url, "UTF-8")}" +
                "-userId=${ApiLoggerImpl.userId}" +
                "-appVersion=${ApiLoggerImpl.appVersion}" +
                "-systemVersion=${ApiLoggerImpl.systemVersion}" +
                "-"
        invocation?.let {
            when (invocation.method().name) {
                "createRecord", "updateRecord" -> {
                    invocation.arguments().forEach { argument ->
                        if (argument is List<*>) {
                            // Only the first element of a non-empty list argument is checked.
                            if (argument.size > 0 && argument[0] is RecordUploadBody) {
                                val recordUploadBody = argument[0] as RecordUploadBody
                                message += "clientRecordId=${recordUploadBody.clientId}" +
                                        "-clientParentId=${recordUploadBody.clientParentId}"
                            }
                        }
                    }
                }
            }
        }
        return message
    }
}
