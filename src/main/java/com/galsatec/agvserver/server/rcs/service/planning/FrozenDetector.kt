/*
 * Tracks the latest value of some state and reports it frozen once that value has stayed unchanged
 * for the timeout, which is 60 seconds by default.
 */
package com.galsatec.agvserver.server.rcs.service.planning

import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

class FrozenDetector<E : Comparable<*>>(timeoutSeconds: Long = 60L) : IFrozenDetector {
    private var value: E? = null
    private var timestamp: Long = 0L
    private val timeoutmillis = TimeUnit.SECONDS.toMillis(timeoutSeconds)

    fun set(it: E) {
        // Setting the same value again keeps the old timestamp.
        if (value != it) {
            value = it
            timestamp = Helpers.now()
        }
    }

    override fun frozen(): Boolean {
        if (value == null) return false
        return Helpers.now() - timestamp >= timeoutmillis
    }
}
