/*
 * Timestamps a road request so its age can be checked later.
 */
package com.galsatec.agvserver.server.sharedroads

import com.galsatec.common.Helpers
import java.time.Duration

data class RequestLog(
    val road: String?,
    val timenanos: Long = Helpers.nanos()
){
    /**
     * True once the duration has elapsed since creation; the default is one second.
     */
    fun expired(duration: Duration = Duration.ofSeconds(1)) = (Helpers.nanos() - timenanos) >= duration.toNanos()
}
