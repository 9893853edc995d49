/*
 * Records a robot's failed goal with its nanosecond creation time; expired becomes true once the
 * timeout, 30 seconds by default, elapses.
 */
package com.galsatec.agvserver.server.staticrules.rule44

import com.galsatec.common.Helpers

import java.util.concurrent.TimeUnit

// 失败的目标
data class FailedGoal(
    val robotid: Long,
    val goal: Long,
    val nanos: Long = Helpers.nanos()) {
    fun expired(timeout: Long = TimeUnit.SECONDS.toNanos(30)): Boolean {
        return Helpers.nanos() - nanos >= timeout
    }
}
