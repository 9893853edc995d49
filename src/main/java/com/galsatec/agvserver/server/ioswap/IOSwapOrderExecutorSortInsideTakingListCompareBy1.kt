/*
 * Serves as the first key when ordering boxes to take, mapping each box to a 0/1 jam score whose
 * ascending order decides the result; equal scores return 0 for later comparators.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.model.Roadway
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel

class IOSwapOrderExecutorSortInsideTakingListCompareBy1<T>(
    private val pos: PointModel, private val scene: SceneModel, private val jammedRoads: List<Roadway>
) : Comparator<T> {

    // Boxes whose source point lies on a jammed road (other than the current position) sort last
    override fun compare(a: T, b: T): Int {
        // The current-point test runs before the jam lookup, so a box at pos always scores 0 even
        // if its road is jammed.
        val a_jammed =
            if ((a as IOSwapBox).srcpointid == pos.pointId || !IOSwapOrderExecutor.point_in_jammed(scene, jammedRoads, a.srcpointid)) 0 else 1
        val b_jammed =
            if ((b as IOSwapBox).srcpointid == pos.pointId || !IOSwapOrderExecutor.point_in_jammed(scene, jammedRoads, b.srcpointid)) 0 else 1
        return a_jammed.compareTo(b_jammed)
    }
}
