/*
 * Hands out a process-wide running request serial number through inc.
 */
package com.galsatec.agvserver.server.core

import com.galsatec.common.threading.ConcurrentLongAdder

object RequestSNService {
    private val sn = ConcurrentLongAdder(0)
    fun inc() = sn.inc()
}
