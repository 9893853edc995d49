/*
 * Records the outcome of a zone request; the secondary constructor copies robot, zone and action
 * from a ZoneRequestLog and takes a fresh timestamp.
 */
package com.galsatec.agvserver.server.controlled_zone

import com.galsatec.common.Helpers

import java.util.concurrent.TimeUnit

data class ZoneResponseLog(val robotId:Long, val zoneId:String, val action: ZoneAction = ZoneAction.unknown, val status:ZoneStatus = ZoneStatus.unknown, val timenanos:Long = Helpers.nanos()) {
    constructor(request: ZoneRequestLog, status:ZoneStatus):this(request.robotId, request.zoneId, request.action, status)
    /**
     * True once at least the given seconds have passed, so with the default a 30-second-old entry
     * counts as expired.
     */
    fun expired(seconds:Long=30)=
        (Helpers.nanos()-timenanos)>= TimeUnit.SECONDS.toNanos(seconds)
}
