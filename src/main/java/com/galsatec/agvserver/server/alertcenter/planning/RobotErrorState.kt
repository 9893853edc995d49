/*
 * Keeps one robot's alert set, locking on that set in append, remove and clean so calls from
 * different threads don't interleave.
 */
package com.galsatec.agvserver.server.alertcenter.planning

import com.galsatec.common.Helpers

data class RobotErrorState(
    val robotid: Long,
    val errors: MutableSet<ErrorEntryState> = mutableSetOf()
) {
    /**
     * Returns true only when the alert is new. A repeat of an existing alert only refreshes that
     * entry's updatetime and keeps the stored object.
     */
    fun append(key: ErrorEntryState) : Boolean {
        synchronized(errors) {
            val state = errors.firstOrNull { it == key }
            if (state != null) {
                state.updatetime.set(Helpers.nanos())
                return false
            } else {
                errors.add(key)
                return true
            }
        }
    }

    fun remove(key: ErrorEntryState): Boolean {
        return synchronized(errors) {
            errors.removeAll { it == key }
        }
    }

    /**
     * 清理已过期的告警。
     * @return true 如果有告警被清理
     */
    fun clean(): Boolean {
        return synchronized(errors) {
            errors.removeIf { it.expired() }
        }
    }
}
