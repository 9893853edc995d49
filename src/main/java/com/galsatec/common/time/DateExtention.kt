package com.galsatec.common.time

import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Shared date-time formatters (local time, no zone fields). */
object DateExtention {
    /**
     * These patterns have no zone, so formatting an Instant with them throws; pass a LocalDateTime
     * or ZonedDateTime.
     */
    @JvmField val gFormat2Second: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    /**
     * The capitalised names and gFormat_yyyy_MM_dd are aliases for the same instances.
     */
    @JvmField val GFormat2Second: DateTimeFormatter = gFormat2Second
    @JvmField val gFormat2Millis: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
    @JvmField val GFormat2Millis: DateTimeFormatter = gFormat2Millis
    @JvmField val gFormat2Day: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    @JvmField val GFormat2Day: DateTimeFormatter = gFormat2Day
    @JvmField val gFormat_yyyy_MM_dd: DateTimeFormatter = gFormat2Day

    /** RFC 1123 style, e.g. "Tue, 03 Jun 2008 11:05:30 GMT"; the time is written as given, not converted. */
    @JvmField val gFormat2GMT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)

    /** The system default zone's offset when this object loads. */
    @JvmField val gDefaultZoneOffset: ZoneOffset = OffsetDateTime.now().offset
}
