/*
 * Wraps a mutable LocalDateTime and offers formatting, field getters and in-place arithmetic. The
 * plus_ methods replace time and return the same instance for chaining, so any other holder of
 * that wrapper sees the change. Being a data class, its equals and hashCode follow the current
 * time.
 */
package com.galsatec.agvserver.server.magic

import com.galsatec.common.time.DateExtention
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

data class TimeWrapper(var time:LocalDateTime) {
    fun format(pattern: String): String {
        return time.format(DateTimeFormatter.ofPattern(pattern))
    }

    fun day(): String {
        return time.format(DateExtention.gFormat_yyyy_MM_dd)
    }

    fun time(): String {
        return time.format(DateExtention.gFormat2Second)
    }

    fun gmt(): String {
        return time.format(DateExtention.gFormat2GMT)
    }

    /**
     * Seconds since midnight, from 0 to 86399; 01:02:03 gives 3723.
     */
    fun seconds_of_date():Int {
        return time.hour * 3600 + time.minute * 60 + time.second
    }

    val year: Int
        get() = time.year
    val month: Int
        get() = time.monthValue
    val day: Int
        get() = time.dayOfMonth
    val hour: Int
        get() = time.hour
    val minute: Int
        get() = time.minute
    val second: Int
        get() = time.second
    /**
     * Rounds nanoseconds to the nearest millisecond, so 999,600,000 ns gives 1000, not 999.
     */
    val millis: Int
        get() = (time.nano/1000.0/1000.0).roundToInt()
    val nano: Int
        get() = time.nano

    fun plus_seconds(seconds: Int): TimeWrapper {
        time = time.plusSeconds(seconds.toLong())
        return this
    }

    fun plus_minutes(minutes: Int): TimeWrapper {
        time = time.plusMinutes(minutes.toLong())
        return this
    }

    fun plus_hours(hours: Int): TimeWrapper {
        time = time.plusHours(hours.toLong())
        return this
    }

    fun plus_days(days: Int): TimeWrapper {
        time = time.plusDays(days.toLong())
        return this
    }

    /**
     * plusMonths clamps to the last valid day, so January 31 plus one month gives February 28 or
     * 29.
     */
    fun plus_monthes(months: Int): TimeWrapper {
        time = time.plusMonths(months.toLong())
        return this
    }

    fun plus_years(years: Int): TimeWrapper {
        time = time.plusYears(years.toLong())
        return this
    }

}
