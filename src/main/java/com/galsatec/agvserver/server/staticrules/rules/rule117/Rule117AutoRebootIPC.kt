/*
 * Holds the settings of one auto-reboot rule and decides whether a given moment falls inside its
 * daily time window. hit parses timeFrom and timeTo, then compares the time of day and the ISO
 * weekday against dayList. invalidReason names the first setting that makes the rule unusable. A
 * window whose start is later than its end runs past midnight and is credited to the day it
 * started.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule117

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import java.time.LocalDateTime
import java.time.LocalTime

class Rule117AutoRebootIPC : IHavingRuleinfo {

    companion object {
        val cachedlist = CachedRuleList("rule117", Rule117AutoRebootIPC::class.java)
    }

    override var ruleinfo: MapRules? = null

    var name: String? = null

    var enabled: Boolean = true

    var robotList: List<Long>? = null

    var dayList: List<Int>? = null

    var timeFrom: String = "20:00"

    var timeTo: String = "20:30"

    var minIntervalHours: Long = 24

    var logExpiredSeconds: Long = 300

    var maxConcurrent: Int = 1

    fun robots(): List<Long> {
        return robotList ?: emptyList()
    }

    fun days(): List<Int> {
        return dayList ?: emptyList()
    }

    /**
     * Leading and trailing spaces are trimmed; malformed text yields null instead of throwing.
     */
    fun parseFrom(): LocalTime? {
        return runCatching { LocalTime.parse(timeFrom.trim()) }.getOrNull()
    }

    fun parseTo(): LocalTime? {
        return runCatching { LocalTime.parse(timeTo.trim()) }.getOrNull()
    }

    /**
     * Checks run in order and only the first failure is reported; null means valid, and robotList
     * and logExpiredSeconds are not checked here.
     */
    fun invalidReason(): String? {
        if (days().isEmpty()) return "dayList empty"
        if (parseFrom() == null || parseTo() == null) return "bad time from=${timeFrom} to=${timeTo}"
        if (minIntervalHours <= 0) return "minIntervalHours=${minIntervalHours}"
        if (maxConcurrent <= 0) return "maxConcurrent=${maxConcurrent}"
        return null
    }

    /**
     * Returns false when either time is unparseable, so a bad setting never fires.
     */
    fun hit(now: LocalDateTime): Boolean {
        val from = parseFrom() ?: return false
        val to = parseTo() ?: return false
        val time = now.toLocalTime()
        // ISO numbering, 1 = Monday through 7 = Sunday, which dayList entries must match.
        val today = now.dayOfWeek.value
        val yesterday = now.minusDays(1).dayOfWeek.value

        // Both bounds are inclusive.
        return if (from <= to) {
            time >= from && time <= to && days().contains(today)
        } else {
            // window spans midnight: the part after midnight belongs to the previous day
            when {
                time >= from -> days().contains(today)
                // Example: from 22:00 to 02:00, now Tuesday 01:00 gives time <= to, so the rule
                // fires only if Monday (2 - 1 = 1) is listed.
                time <= to -> days().contains(yesterday)
                else -> false
            }
        }
    }
}
