/*
 * Records one road lock check, its result and a timestamp in nanoseconds; by default it expires
 * after one second.
 */
package com.galsatec.agvserver.server.sharedroads

import com.galsatec.common.Helpers
import java.time.Duration

data class StatusLog(
    val road: String?,
    val hits: Boolean,
    val timenanos: Long = Helpers.nanos()
) {
    fun expired(duration: Duration = Duration.ofSeconds(1)): Boolean {
        return Helpers.nanos() - timenanos >= duration.toNanos()
    }
}
