/*
 * Stamps an order's bill id with its creation time for age checks.
 */
package com.galsatec.agvserver.server.opticalcomm

import com.galsatec.common.Helpers
import java.time.Duration

data class OrderLog(val billid:Long, val timenanos:Long = Helpers.nanos()) {

    fun expired(duration: Duration) = timenanos + duration.toNanos() < Helpers.nanos()
}
