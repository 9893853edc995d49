/*
 * Records which robot asked about which box and cell alias, stamped at creation with
 * Helpers.nanos().
 */
package com.galsatec.agvserver.server.staticrules.rule74

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.common.Helpers
import java.time.Duration

data class RequestLog(
    val robotid: Long,

    /** IOSwapBox instance (not serialized) */
    @Transient
    val box: IOSwapBox,
    val cellalias: String,
    val timenanos: Long = Helpers.nanos()
) {
    /**
     * True once the duration has fully elapsed; for example, created at 0 with 5 seconds, it turns
     * true at 5_000_000_000.
     */
    fun expired(duration: Duration) = timenanos + duration.toNanos() <= Helpers.nanos()
}
