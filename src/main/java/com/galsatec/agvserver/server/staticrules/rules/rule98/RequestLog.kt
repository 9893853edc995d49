/*
 * Records a request by a robot for an item within a task, stamped at creation so its age can be
 * checked.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

data class RequestLog(
    val robotId: Long,
    val taskId: Long,
    val itemId: Long,
    val timeNanos: Long = Helpers.nanos()
) {
    /**
     * True only once strictly more than the given seconds have passed; at exactly 15 of 15 seconds
     * it is still false.
     */
    fun expired(seconds: Long) : Boolean {
        return timeNanos + TimeUnit.SECONDS.toNanos(seconds) < Helpers.nanos()
    }
}
