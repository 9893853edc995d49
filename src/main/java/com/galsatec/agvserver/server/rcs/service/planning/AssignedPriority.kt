/*
 * Pairs a priority with the time it was created, measured in milliseconds.
 */
package com.galsatec.agvserver.server.rcs.service.planning

import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

data class AssignedPriority(
    val priority: String,
    val createtime: Long = Helpers.now()
) {
    fun expired(): Boolean {
        // Each call draws a fresh lifetime of 61 to 90 seconds.
        val duration = TimeUnit.SECONDS.toMillis(60L + (1L..30L).random())
        return Helpers.now() - createtime >= duration
    }
}
