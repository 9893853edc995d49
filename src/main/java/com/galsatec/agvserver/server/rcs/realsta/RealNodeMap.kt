/*
 * Stores search nodes for fast lookup, first by rounded timestep and then by a key that packs the
 * point id with the rounded heading. addnode and getnode build the key the same way, so a lookup
 * finds a node only if its time, point and heading all round to the stored values. clear empties
 * every bucket so the map can be reused.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.agvserver.server.rcs.PointHelper
import kotlin.math.roundToInt
import kotlin.math.roundToLong

class RealNodeMap(var minlocid: Long, var maxlocid: Long) {

    /**
     * There is one hash map per whole timestep, and the count is MAXALLOWSECONDS times 1.1,
     * rounded. The valid indices therefore run from 0 to that count minus one.
     */
    private val itemarray: Array<HashMap<Long, RealAStarNode>> = (1..(RealSTAstarV2.MAXALLOWSECONDS*1.1).roundToInt()).map {
        HashMap<Long, RealAStarNode>(2000, 0.99f)
    }.toTypedArray()

    fun addnode(node: RealAStarNode) {
        val id = node.timestep.roundToInt()
        val loc = node.loc.pointId
        val dir = PointHelper.normalize_degree_0to360(node.dir).roundToLong()
        // point id in the upper bits, heading degrees in the lower 10 bits
        val key = loc.shl(10).or(dir)
        itemarray[id][key] = node
    }

    /**
     * Returns null when nothing was stored under that time, point and heading.
     */
    fun getnode(time: Double, locid: Long, dir: Double): RealAStarNode? {
        val id = time.roundToInt()
        val loc = locid
        val dir = PointHelper.normalize_degree_0to360(dir).roundToLong()
        val key = loc.shl(10).or(dir)
        return itemarray[id][key]
    }

    fun clear() {
        itemarray.forEach { it.clear() }
    }
}
