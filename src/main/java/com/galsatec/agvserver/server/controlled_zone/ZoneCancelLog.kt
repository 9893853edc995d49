/*
 * Records when a robot cancelled a zone action and tells whether a given cooldown has passed since
 * then, using the Helpers.nanos clock.
 */
package com.galsatec.agvserver.server.controlled_zone

import com.galsatec.common.Helpers
import java.time.Duration

/**
 * 控制区取消日志：记录取消时刻（timenanos），并按给定冷却时长判定
 * 是否已过期（expired/notexpired）。
 */
data class ZoneCancelLog(
    val robotId: Long,
    val zoneId: String,
    val action: ZoneAction = ZoneAction.unknown,
    val timenanos: Long = Helpers.nanos()
) {
    /**
     * Expired once timenanos plus the cooldown is at or before now; for example, a cancel 10 s ago
     * with a 5 s cooldown is expired.
     */
    fun expired(duration: Duration) = timenanos + duration.toNanos() <= Helpers.nanos()
    fun notexpired(duration: Duration) = !expired(duration)
}
