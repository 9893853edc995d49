/*
 * Point id stamped with its creation time and carrying a validation callback; it counts as expired
 * once 60 seconds (60000 ms) have passed since createtime.
 */
package com.galsatec.agvserver.server.rcs.service.planning

import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

data class IgnoredPoint(val pointid: Long, val createtime: Long = Helpers.now(), val fnvalidate: () -> Boolean) {
    companion object {
        val EXPIREMILLIS = TimeUnit.SECONDS.toMillis(60L * 1)
    }

    fun expired() = Helpers.now() - createtime >= EXPIREMILLIS
    fun notexpired() = !expired()
}
