/*
 * Formats a Date as an ISO-8601 UTC timestamp; for example, epoch zero gives 1970-01-01T00:00:00Z.
 */
@file:JvmName("UploadRecordKt")

package com.evnevia.iformdomainsdk.domain.repository.record

import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date

fun Date.toUTCString(): String = DateTimeFormatter.ISO_OFFSET_DATE_TIME
    .withZone(ZoneId.of("UTC"))
    .format(ZonedDateTime.ofInstant(this.toInstant(), ZoneId.of("UTC")))
