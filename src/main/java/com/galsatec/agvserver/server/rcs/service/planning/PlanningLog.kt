/*
 * Stamps a goal id with its creation time in nanos; expired tells whether more than the given
 * seconds, 10 by default, have passed since then.
 */
package com.galsatec.agvserver.server.rcs.service.planning

import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

data class PlanningLog(
    val goalId: Long,
    val timenanos: Long = Helpers.nanos()
) {
    fun expired(seconds: Long = 10) = timenanos + TimeUnit.SECONDS.toNanos(seconds) < Helpers.nanos()
}
