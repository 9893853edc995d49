/*
 * Chains a tiebreak onto another point comparator. The previous ordering decides first. Only
 * points it calls equal are ranked by BatchPickingHelper.getRealDistance from pos, given the robot
 * id, scene and chasAngle.
 */
package com.galsatec.agvserver.server.batchpicking

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

class BatchPickingHelperSortPuttingPointsThenByComparator(
    private val previous:Comparator<PointModel>,
    private val robot: SmartAgv2403,
    private val scene: SceneModel,
    private val pos: PointModel,
    private val chasAngle:Int,
) : Comparator<PointModel> {
    override fun compare(a: PointModel, b: PointModel): Int {
        val i = previous.compare(a, b)
        if (i != 0) return i

        // The nearer point sorts first. Both distances are recomputed on every comparison.
        return compareValues(
            BatchPickingHelper.getRealDistance( robot.robotId, scene, pos, a, chasAngle),
            BatchPickingHelper.getRealDistance( robot.robotId, scene, pos, b, chasAngle),
        )
    }
}
