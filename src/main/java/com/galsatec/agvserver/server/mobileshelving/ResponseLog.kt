/*
 * Pairs a request's robot, road and action with the status that came back, timestamped when the
 * log is built.
 */
package com.galsatec.agvserver.server.mobileshelving

import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

data class ResponseLog(
    val robotid: Long,
    val road: Int,
    val action: ActionCode = ActionCode.unknown,
    val status: StatusCode = StatusCode.unknown,
    val timenanos: Long = Helpers.nanos()
) {
    /**
     * Copies the request's fields but takes a fresh timestamp, not the request's.
     */
    constructor(request: RequestLog, status: StatusCode) : this(request.robotid, request.road, request.action, status)

    /**
     * Expiry is inclusive: with the default, a log exactly 30 seconds old counts as expired.
     */
    fun expired(seconds: Long = 30): Boolean {
        val now = Helpers.nanos()
        return (now - timenanos >= TimeUnit.SECONDS.toNanos(seconds))
    }
}
