/*
 * Breaks ties from previous by the putting distance from pos to each box's destination point,
 * passed through the rule's distance function and compared in ascending order.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.staticrules.rules.Rule56SortPuttingOrderAtIOZone

class IOSwapOrderExecutorSortPuttingBoxListThenBy1<T>(
    private val previous: Comparator<T>,
    private val rule: Rule56SortPuttingOrderAtIOZone,
    private val scene: SceneModel, private val pos: PointModel
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        a as IOSwapBox
        b as IOSwapBox
        // Distances are recalculated on each comparison that reaches this step rather than cached
        // per box.
        return compareValues(
            rule.distance(IOSwapOrderExecutor.calcPuttingDistance(scene, pos, a.dstpointid)),
            rule.distance(IOSwapOrderExecutor.calcPuttingDistance(scene, pos, b.dstpointid))
        )
    }
}
