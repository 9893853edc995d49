/*
 * Holds one planning error occurrence with a key and a message that defaults to the key, and
 * reports expiry from its error's autoExpireSeconds.
 */
package com.galsatec.agvserver.server.alertcenter.planning

import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * updatetime is declared outside the constructor, so equals ignores it.
 */
data class ErrorEntryState(
        val error: PlanningErrors,
        val key: String? = null,
        val msg: String? = key) {
    // 状态更新时间戳
    val updatetime = AtomicLong(Helpers.nanos())
    fun expired(): Boolean = when {
        error.autoExpireSeconds > 0 -> Helpers.nanos() - updatetime.get() >= TimeUnit.SECONDS.toNanos(error.autoExpireSeconds)
        else -> false
    }
}
