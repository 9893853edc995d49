/*
 * Breaks ties left by previous by the path weight from pos to each box's source point, ascending,
 * passing chasAngle and the robot's side-move ability to the path calculation. Weights are
 * computed inside compare, so every tie that reaches here recomputes and logs both boxes' weights.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.strings.DoubleExtension.format

class IOSwapOrderExecutorSortInsideTakingListThenBy1<T>(
    private val previous: Comparator<T>, private val robot: SmartAgv2403, private val scene: SceneModel,
    private val pos: PointModel, private val chasAngle: Int
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        a as IOSwapBox
        // A source already inside the AGV gets weight 0.0 and skips both the path call and the log
        // line, so it sorts ahead of, for instance, a weight of 7.2.
        val a_weight = if (a.isSrcInAgv()) 0.0
        else IOSwapOrderExecutor.calcPathWeightToPoint(
            robot.robotId, scene, pos, a.srcpointid,
            chasAngle, robot.info.canSideMove()
        ).also { IOSwapOrderExecutor.sortInsideTakingListLog(robot, "box=${a.boxid()} pos=${pos.pointId} src=${a.srcpointid} angle=$chasAngle weight=${it.format(3)}") }
        b as IOSwapBox
        val b_weight = if (b.isSrcInAgv()) 0.0
        else IOSwapOrderExecutor.calcPathWeightToPoint(
            robot.robotId, scene, pos, b.srcpointid,
            chasAngle, robot.info.canSideMove()
        ).also { IOSwapOrderExecutor.sortInsideTakingListLog(robot, "box=${b.boxid()} pos=${pos.pointId} src=${b.srcpointid} angle=$chasAngle weight=${it.format(3)}") }
        return a_weight.compareTo(b_weight)
    }
}
