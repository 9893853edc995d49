/*
 * Records when a door of a scene was opened and tells whether that record is older than a time
 * span.
 */
package com.galsatec.agvserver.server.safedoor.v1

import com.galsatec.common.Helpers
import java.time.Duration

data class DoorOpenedLogV1(   // 开启日志
    val doorno: Int = 0,
    val sceneid: Long = 0,
    val timenanos: Long = Helpers.nanos()
) {
    fun expired(duration: Duration = Duration.ofSeconds(5)): Boolean {
        // With the 5-second default, the record is expired only once strictly more than 5e9 ns
        // have passed since it was created.
        return Helpers.nanos() - timenanos > duration.toNanos()
    }

    fun notexpired(duration: Duration = Duration.ofSeconds(5)): Boolean {
        return !expired(duration)
    }
}
