package com.evnevia.iformdomainsdk.data

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Date

/**
 * Parses the date strings the server sends.
 */
object TimeFormatter {
    private val SERVER_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * Accepts ISO-8601 with an offset ("2024-01-31T10:00:00Z") or "yyyy-MM-dd HH:mm:ss" in UTC;
     * null gives the current time. Any other text throws DateTimeParseException.
     */
    fun parseServerDateString(date: String?): Date {
        if (date == null) return Date()
        val instant = try {
            OffsetDateTime.parse(date).toInstant()
        } catch (e: DateTimeParseException) {
            LocalDateTime.parse(date, SERVER_FORMAT).toInstant(ZoneOffset.UTC)
        }
        return Date.from(instant)
    }
}
