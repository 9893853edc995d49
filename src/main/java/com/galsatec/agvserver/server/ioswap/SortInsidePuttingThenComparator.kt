/*
 * Tie-breaker that, after the previous comparator ties, orders IOSwapBox elements by
 * mapPointPriority of each destination point's x and y, lowest first.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.staticrules.rules.Rule112InsidePuttingPriority

internal class SortInsidePuttingThenComparator<T>(
    private val previous: Comparator<T>,
    private val scene: SceneModel
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        if (cmp != 0) return cmp
        val aDst = (a as IOSwapBox).dstpointid
        // A destination that scene.pointOf cannot find gets 999.0, so it sorts after any mapped
        // point whose priority is below that.
        val aPriority = scene.pointOf(aDst)?.let { Rule112InsidePuttingPriority.mapPointPriority(scene.sceneid, it.x, it.y) } ?: 999.0
        val bDstId = (b as IOSwapBox).dstpointid
        val bPriority = scene.pointOf(bDstId)?.let { Rule112InsidePuttingPriority.mapPointPriority(scene.sceneid, it.x, it.y) } ?: 999.0
        return compareValues(aPriority, bPriority)
    }
}
