/*
 * This is a time-slot table indexed through operator get, so table[t] works. add converts an
 * offset plus a time with RealSTAstarV1.hundredmillis and keeps the shape only when get returns a
 * slot for that index.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.agvserver.server.rcs.collision.IShape
import kotlin.math.max

class ConstraintTableV2 {
    /**
     * This array fixes the slot count. get returns null for any index at or past its size.
     */
    private val items = Array<ArrayList<IShape>>(0) { ArrayList<IShape>(100) }
    private var emptyflag = true
    private var maxkey = 0

    operator fun get(t: Int): ArrayList<IShape>? {
        return if (t < items.size) items[t] else null
    }

    /**
     * @param timeoffset 最初位置的时间偏移
     * @param time       测试时间
     */
    fun add(timeoffset: Double, time: Double, shape: IShape) {
        val t = RealSTAstarV1.hundredmillis(timeoffset + time)
        val list = get(t)
        // The empty flag and maxkey change only when a shape was actually stored.
        if (list != null) {
            list.add(shape)
            maxkey = max(maxkey, t)
            emptyflag = false
        }
    }

    fun addall(timeoffset: Double, spacelist: Iterable<TimedSpace>) {
        spacelist.forEach {
            add(timeoffset, it.time, it.shape)
        }
    }

    fun isempty(): Boolean {
        return emptyflag
    }

    fun isnotempty(): Boolean {
        return !emptyflag
    }

    fun maxkey() = maxkey
}
