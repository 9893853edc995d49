/*
 * Records an avoidance response between a source robot at a point and a destination robot, and
 * judges whether it is still usable by call count and age.
 */
package com.galsatec.agvserver.server.rcs.model

import com.galsatec.common.Helpers
import org.apache.commons.lang3.mutable.MutableInt

data class AvoidResponse(
    val srcrobotid: Long,
    val srcpointid: Long,
    val dstrobotid: Long,
    val createtime: Long = Helpers.now(),
    val counter: MutableInt = MutableInt(0)
) {
    fun validate(): Boolean {
        counter.increment()

        // The counter is bumped before this check, so the fifth validate call returns false.
        if (counter.value > 4)
            return false

        if (timeout())
            return false

        return true
    }

    fun timeout(): Boolean {
        val timeoutmillis = 1000L
        return this.createtime + timeoutmillis <= Helpers.now()
    }
}
