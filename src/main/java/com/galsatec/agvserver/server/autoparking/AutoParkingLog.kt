/*
 * Stores which point a robot was given for a task, stamped at creation, and tells whether that
 * record has aged past a given number of seconds.
 */
package com.galsatec.agvserver.server.autoparking

import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

data class AutoParkingLog(val robotId: Long, val taskId: Long, val pointId: Long, val timenanos : Long = Helpers.nanos()) {
    /**
     * 记录时间距今超过指定秒数即视为过期
     */
    fun expired(seconds: Long): Boolean {
        return timenanos + TimeUnit.SECONDS.toNanos(seconds) < Helpers.nanos()
    }
}
