/*
 * Records when a task entered angle adjustment, stamped at creation with Helpers.nanos().
 */
package com.galsatec.agvserver.server.batchpicking

import com.galsatec.common.Helpers
import java.time.Duration

/**
 *  进入复核托盘调整角度的log
 */
data class AdjustAngleLog(
    val taskid:Long,
    val pointid:Long = 0,
    val taskno:Long = 0,
    val timenanos: Long = Helpers.nanos(),
) {
    companion object {
        val gDefaultTimeoutDuration= Duration.ofSeconds(300)
    }

    /**
     * With the default 300 seconds, this is true once creation time plus the duration is earlier
     * than now.
     */
    fun expired(duration:Duration = gDefaultTimeoutDuration):Boolean{
        return timenanos + duration.toNanos() < Helpers.nanos()
    }
}
