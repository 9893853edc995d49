/*
 * Orders putting points by the priority Rule112InsidePuttingPriority maps from the scene id and
 * each point's x and y, lower first. Equal priorities return zero, which the then-by comparator
 * breaks by distance.
 */
package com.galsatec.agvserver.server.batchpicking

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.staticrules.rules.Rule112InsidePuttingPriority

class BatchPickingHelperSortPuttingPointsComparator(
    private val scene: SceneModel,
) : Comparator<PointModel> {
    override fun compare(a: PointModel, b: PointModel): Int {
        return compareValues(
            Rule112InsidePuttingPriority.mapPointPriority(scene.sceneid, a.x, a.y),
            Rule112InsidePuttingPriority.mapPointPriority(scene.sceneid, b.x, b.y)
        )
    }
}
