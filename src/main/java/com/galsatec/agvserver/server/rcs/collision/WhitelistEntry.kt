/*
 * Holds a list of points and the robot ids allowed at them, and answers whether a shape touches
 * any of those points or whether a robot may use a point; each entry takes a handle from a counter
 * shared by all entries.
 */
package com.galsatec.agvserver.server.rcs.collision

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.common.threading.ConcurrentLongAdder

data class WhitelistEntry(val pointlist: List<PointModel>, val robotlist: List<Long>) {
    companion object {
        val counter = ConcurrentLongAdder(0)
        fun alive() = true
    }

    val handle = counter.inc()
    /**
     * Starts as the companion's alive, which always returns true, until a caller assigns another
     * function.
     */
    var alivefn: () -> Boolean = ::alive
    fun intersects(shape: IShape): Boolean {
        return pointlist.any {
            shape.contains(it.x, it.y)
        }
    }

    fun allowed(robotid: Long, pointid: Long): Boolean {
        // A point absent from this entry is allowed for every robot; a listed point is allowed
        // only to listed robots, e.g. robot 3 at point 9 is denied only when 9 is listed and 3 is
        // not.
        return robotid in robotlist || pointlist.none { it.pointId == pointid }
    }

    fun denied(robotid: Long, pointid: Long): Boolean {
        return !allowed(robotid, pointid)
    }
}
