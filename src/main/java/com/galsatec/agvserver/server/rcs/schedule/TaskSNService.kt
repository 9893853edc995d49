/*
 * Hands out task serial numbers by calling inc on one shared counter seeded with the current time.
 */
package com.galsatec.agvserver.server.rcs.schedule

import com.galsatec.common.Helpers
import com.galsatec.common.threading.ConcurrentLongAdder

object TaskSNService {
    private val sn = ConcurrentLongAdder(Helpers.now())
    fun inc(): Long {
        return sn.inc()
    }
}
