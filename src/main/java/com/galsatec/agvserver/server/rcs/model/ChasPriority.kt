/*
 * Builds a dotted priority string made of the priority number, the task id zero-padded to
 * MAXTASKIDSIZE digits, and then any time values joined by dots. The time() function supplies
 * values that get numerically smaller as the clock's low digits advance, so a later call usually
 * gives a smaller number.
 */
package com.galsatec.agvserver.server.rcs.model

import com.galsatec.agvserver.server.rcs.service.common.VirtualTaskIDService
import com.galsatec.common.Helpers

data class ChasPriority (
    val taskPriorityNo: Int,
    val taskId: Long,
    var timeList: List<Long> = DefaultTimeList
) {
    companion object {
        /**
         * An all-nines number of MAXTASKIDSIZE digits, for example 99999 for size 5, from which
         * the timestamp tail is subtracted.
         */
        private val DefaultTimestampHigh = "9".repeat(VirtualTaskIDService.MAXTASKIDSIZE).toLong()
        val DefaultTimeList: List<Long> = arrayListOf()

        const val DefaultPriority = "9.0"
        fun formatTaskId(taskId: Long): String {
            val pattern = "%0${VirtualTaskIDService.MAXTASKIDSIZE}d"
            return String.format(pattern, taskId)
        }
        fun time(): Long {
            return timeDescending()
        }

        /**
         * time descending
         * @return  time1 > time2 => timestamp1 < timestamp2
         */
        private fun timeDescending(): Long {
            val timestampStr = Helpers.timestamp().toString()
            // keep the last MAXTASKIDSIZE digits
            val timestampLastDigits = timestampStr.substring((timestampStr.length - VirtualTaskIDService.MAXTASKIDSIZE).coerceAtLeast(0))
            val time = timestampLastDigits.toLong()
            // With size 5 and timestamp 1234567890, the tail 67890 gives 99999 - 67890 = 32109,
            // and because only the tail is kept, the value jumps back up when that tail wraps.
            return DefaultTimestampHigh - time
        }
    }

    override fun toString(): String {
        // With priority 3, task id 42, size 5 and times [7, 8], this gives 3.00042.7.8.
        return "$taskPriorityNo.${formatTaskId(taskId)}${timeString()}"
    }

    private fun timeString(): String {
        return if (timeList.isEmpty()) {
            ""
        } else {
            ".${timeList.joinToString(".")}"
        }
    }
}
