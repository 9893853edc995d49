/*
 * Puts IOSwapBox elements whose destination point_in_jammed reports as not jammed ahead of those
 * it reports as jammed.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.model.Roadway
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel

internal class SortInsidePuttingComparator<T>(
    private val pos: PointModel,
    private val scene: SceneModel,
    private val jammedRoads: List<Roadway>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // A box whose destination is the current point pos never counts as jammed; keys are 1 for
        // jammed and 0 otherwise, so 1 vs 0 puts the jammed box later.
        val aInJammed = (a as IOSwapBox).dstpointid != pos.pointId && IOSwapOrderExecutor.point_in_jammed(scene, jammedRoads, a.dstpointid)
        val bInJammed = (b as IOSwapBox).dstpointid != pos.pointId && IOSwapOrderExecutor.point_in_jammed(scene, jammedRoads, b.dstpointid)
        return compareValues(if (aInJammed) 1 else 0, if (bInJammed) 1 else 0)
    }
}
