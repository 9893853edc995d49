/*
 * Builds a string key for queue ordering from a priority level, a zone id and a sequence number.
 * Each instance created without an explicit sn takes the next value from a shared counter.
 */
package com.galsatec.agvserver.server.staticrules

import com.galsatec.agvserver.server.constant.TaskPriorityCode
import com.galsatec.common.threading.ConcurrentLongAdder

/**
 * 排队优先级.
 * prioritystring格式：level.code + "." + zoneid(补0到3位) + "." + sn(补0到10位)
 */
data class FIFOPriority(
    val level: TaskPriorityCode = TaskPriorityCode.higher,
    val zoneid: Long = 0L,
    val sn: Long = newsn(),
) {
    companion object {
        val snadder = ConcurrentLongAdder(0L)

        fun newsn() = snadder.inc(1L)
    }

    /**
     * Zero padding makes string comparison follow numeric order, e.g. zoneid 7 becomes "007".
     * padStart never truncates, so longer values break that order.
     */
    val prioritystring = listOf(
        level.code,
        zoneid.toString().padStart(3,'0'),
        sn.toString().padStart(10,'0')
    ).joinToString(".")
}
