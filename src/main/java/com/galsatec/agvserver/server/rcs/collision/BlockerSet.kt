/*
 * Tracks which robot ids are currently blocking and since when. update replaces the set but keeps
 * the first-seen time of ids that stay, so get can return only those blocking for at least a
 * duration.
 */
package com.galsatec.agvserver.server.rcs.collision

import com.galsatec.common.Helpers
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

class BlockerSet {
    private val blockers: MutableMap<Long, Blocker> = ConcurrentHashMap()

    data class Blocker(val id: Long, val timenanos: Long) {
        fun longer_than(duration: Duration): Boolean {
            val now = Helpers.nanos()
            // With a first-seen time t and a 2 s duration, this becomes true once now reaches t +
            // 2,000,000,000 ns.
            return timenanos + duration.toNanos() <= now
        }
    }

    /**
     * For {1 at t0, 2 at t0}, update([2, 3]) drops 1, keeps 2 at t0, and stamps 3 with the current
     * time.
     */
    fun update(blockers: List<Long>) {
        val newset = blockers.toSet()
        val dellist = this.blockers.keys.filter { !newset.contains(it) }
        for (k in dellist) {
            this.blockers.remove(k)
        }
        val newlist = blockers.filter { !this.blockers.containsKey(it) }
        for (k in newlist) {
            this.blockers[k] = Blocker(k, Helpers.nanos())
        }
    }

    fun get(duration: Duration = Duration.ofSeconds(2)): List<Long> {
        return blockers.values.filter { it.longer_than(duration) }.map { it.id }
    }

    fun clear() {
        blockers.clear()
    }

    fun is_empty() = blockers.isEmpty()

    fun is_not_empty() = !is_empty()
}
