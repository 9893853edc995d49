/*
 * Pairs a robot id and box id with a nanosecond timestamp taken at construction.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

data class WmsNotifyFailedAlarmLog (
    val robotid: Long,
    val boxid: String,
    val timenanos: Long = Helpers.nanos()
){
    /**
     * Turns true once at least 600 seconds have passed since timenanos.
     */
    fun expired(): Boolean {
        return Helpers.nanos() - timenanos >= TimeUnit.SECONDS.toNanos(600)
    }
}
