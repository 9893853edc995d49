/*
 * Records a robot at a point with a nanosecond timestamp taken at creation, and reports when that
 * record has become older than a given number of seconds.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule100

import com.galsatec.common.Helpers

import java.util.concurrent.TimeUnit

data class MoveLog(
    val robotId:Long,
    val pointId:Long,
    val nanotime:Long=Helpers.nanos()
) {
    fun expired(seconds:Long) = nanotime+ TimeUnit.SECONDS.toNanos(seconds)<Helpers.nanos()
}
