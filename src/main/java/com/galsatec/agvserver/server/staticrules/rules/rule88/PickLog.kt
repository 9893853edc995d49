/*
 * Pairs a scene and robot id with a nanosecond creation time; expired turns true once more than
 * the given duration, 30 seconds by default, has passed.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule88

import com.galsatec.common.Helpers
import java.time.Duration

data class PickLog(
    val sceneid: Long,
    val robotid: Long,
    val timenanos: Long = Helpers.nanos()
) {
    fun expired(duration: Duration = Duration.ofSeconds(30)): Boolean {
        return timenanos + duration.toNanos() < Helpers.nanos()
    }
}
