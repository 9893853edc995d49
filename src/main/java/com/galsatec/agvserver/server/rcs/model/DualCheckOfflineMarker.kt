/*
 * Confirms an offline state only after two checks spaced in time. The first mark() arms it and
 * records the time. A later mark() at least minrecheckmillis afterward latches it. Once latched,
 * mark() and alreadymarked() stay true until unmark() clears both stages.
 */
package com.galsatec.agvserver.server.rcs.model

import com.galsatec.common.Helpers

class DualCheckOfflineMarker(val minrecheckmillis: Long = 3000L) {
    var mark1 = false
    var mark1time = 0L

    var mark2 = false
    var mark2time = 0L

    /**
     * With the default of 3000 ms: a call at t=0 returns false, a call at t=1000 returns false,
     * and a call at t=3000 returns true.
     */
    fun mark(): Boolean {
        if (!mark1) {
            mark1 = true
            mark1time = Helpers.now()
        } else {
            if (mark2) {
                return true
            } else {
                if (!mark2) {
                    val curtime = Helpers.now()
                    if (curtime - mark1time >= minrecheckmillis) {
                        mark2 = true
                        mark2time = curtime
                        return true
                    }
                }
            }
        }
        return false
    }

    fun unmark() {
        mark1 = false
        mark1time = 0
        mark2 = false
        mark2time = 0
    }

    fun alreadymarked(): Boolean {
        return mark2
    }

    override fun toString(): String {
        return "DualCheckOfflineMarker(minrecheckmillis=$minrecheckmillis, mark1=$mark1, mark1time=$mark1time, mark2=$mark2, mark2time=$mark2time)"
    }
}
