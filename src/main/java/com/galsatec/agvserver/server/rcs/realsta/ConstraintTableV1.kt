/*
 * Buckets collision shapes by time slot. add maps an offset plus a time to a slot index with
 * RealSTAstarV1.hundredmillis and appends the shape there, and get returns the shapes in a slot.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.agvserver.server.rcs.collision.IShape
import kotlin.math.max

class ConstraintTableV1 {
    /**
     * There are 5000 preallocated slots. An index of 5000 or more makes get return null, and add
     * then drops the shape.
     */
    private val items = Array<ArrayList<IShape>>(5000) { ArrayList<IShape>(100) }
    private var emptyflag = true
    /**
     * This stays 0 when the table is empty, so check isempty first.
     */
    private var maxkey = 0

    fun get(t: Int): ArrayList<IShape>? {
        return if (t < items.size) items[t] else null
    }

    /**
     * @param timeoffset 最初位置的时间偏移
     * @param time       测试时间
     */
    fun add(timeoffset: Double, time: Double, shape: IShape) {
        val t = RealSTAstarV1.hundredmillis(timeoffset + time)
        val list = get(t)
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
