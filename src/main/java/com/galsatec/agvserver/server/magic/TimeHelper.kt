/*
 * Builds TimeWrapper values for now, for the start of today, or from parsed text, all as
 * LocalDateTime in the system default zone.
 */
package com.galsatec.agvserver.server.magic

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object TimeHelper {

    fun now(): TimeWrapper {
        val now = LocalDateTime.now()
        return TimeWrapper(now)
    }

    /**
     * System default zone date-time
     */
    fun today(): TimeWrapper {
        val today = LocalDateTime.now().withHour(0).withMinute(0).withSecond(0).withNano(0)
        return TimeWrapper(today)
    }

    /**
     * from a string create a date-time
     */
    fun parse(date: String, pattern: String): TimeWrapper {
        // Throws DateTimeParseException when the pattern has no time fields, for example
        // "yyyy-MM-dd".
        val time = LocalDateTime.parse(date, DateTimeFormatter.ofPattern(pattern))
        return TimeWrapper(time)
    }

}
