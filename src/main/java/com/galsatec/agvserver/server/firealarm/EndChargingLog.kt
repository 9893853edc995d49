/*
 * Timestamps a robot id so the entry's age can be checked later.
 */
package com.galsatec.agvserver.server.firealarm

import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

data class EndChargingLog(val robotId: Long, val timeNanos: Long = Helpers.nanos()) {
    /**
     * True once more than seconds (default 5) have passed since timeNanos.
     */
    fun expired(seconds: Long = 5): Boolean = timeNanos + TimeUnit.SECONDS.toNanos(seconds) < Helpers.nanos()
}
