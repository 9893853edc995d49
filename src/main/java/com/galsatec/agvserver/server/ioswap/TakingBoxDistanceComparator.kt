/*
 * Orders boxes by a wrapped comparator and, only where it ties, by each box's putting distance
 * from the fixed scene position to its source point, as weighted by the rule.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.staticrules.rules.Rule56SortPuttingOrderAtIOZone

// Breaks ties of the previous comparator by the rule's weighting of the putting distance.
class TakingBoxDistanceComparator(
    private val previous: Comparator<IOSwapBox>,
    private val rule: Rule56SortPuttingOrderAtIOZone,
    private val scene: SceneModel,
    private val pos: PointModel
) : Comparator<IOSwapBox> {
    override fun compare(a: IOSwapBox, b: IOSwapBox): Int {
        val r = previous.compare(a, b)
        return if (r != 0) r else {
            // Both distances are recomputed on every tied comparison and are not cached per box.
            val aD = rule.distance(
                IOSwapOrderExecutor.calcPuttingDistance(scene, pos, a.srcpointid)
            )
            val bD = rule.distance(
                IOSwapOrderExecutor.calcPuttingDistance(scene, pos, b.srcpointid)
            )
            // The smaller weighted value sorts first.
            aD.compareTo(bD)
        }
    }
}
