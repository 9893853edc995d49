/*
 * Records a cancellation for a robot and road, stamped at creation with Helpers.nanos().
 */
package com.galsatec.agvserver.server.mobileshelving

import com.galsatec.common.Helpers
import java.time.Duration

/**
 * Expiry is inclusive: created at 100 with a duration of 50, expired is true from 150 on.
 */
data class CancelLog(
    val robotid: Long,
    val road: Int,
    val action: ActionCode = ActionCode.unknown,
    val timenanos: Long = Helpers.nanos()
) {
    /**
     * 是否已经过期(调用时间点与创建时间差值超过duration)
     */
    fun expired(duration: Duration): Boolean = timenanos + duration.toNanos() <= Helpers.nanos()
    /**
     * 是否未过期(调用时间点与创建时间差值小于duration)
     */
    fun notexpired(duration: Duration) = !expired(duration)
}
