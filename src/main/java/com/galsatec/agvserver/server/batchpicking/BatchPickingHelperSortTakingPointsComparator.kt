/*
 * Ranks taking points only by BatchPickingHelper.getRealDistance from pos for this robot, scene
 * and chasAngle, nearest first. Unlike the putting sort, no priority step runs first.
 */
package com.galsatec.agvserver.server.batchpicking

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

class BatchPickingHelperSortTakingPointsComparator(
    private val robot: SmartAgv2403,
    private val scene: SceneModel,
    private val pos: PointModel,
    private val chasAngle:Int,
) : Comparator<PointModel> {
    override fun compare(a: PointModel, b: PointModel): Int {
        // Each comparison recomputes both distances.
        return compareValues(
            BatchPickingHelper.getRealDistance( robot.robotId, scene, pos, a, chasAngle),
            BatchPickingHelper.getRealDistance( robot.robotId, scene, pos, b, chasAngle)
        )
    }
}
