/*
 * Breaks ties left by previous by the path weight from pos to each box's destination point,
 * cheapest first. Weights are computed inside compare, so during a sort every tie that reaches
 * this step recomputes and logs both boxes' weights again.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.strings.DoubleExtension.format

class IOSwapOrderExecutorSortInsidePuttingListThenBy2<T>(
    private val previous: Comparator<T>, private val robot: SmartAgv2403, private val scene: SceneModel,
    private val pos: PointModel, private val chasAngle: Int
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        a as IOSwapBox
        // A destination inside the AGV costs 0.0 and skips both the path call and the log line, so
        // against a computed weight of, say, 12.5 this box sorts first.
        val a_weight = if (a.isDstInAgv()) 0.0
        else IOSwapOrderExecutor.calcPathWeightToPoint(
            robot.robotId, scene, pos, a.dstpointid,
            chasAngle, robot.info.canSideMove()
        ).also { IOSwapOrderExecutor.sortInsidePuttingListLog(robot, "box=${a.boxid()} pos=${pos.pointId} dst=${a.dstpointid}/${a.dstalias} angle=$chasAngle weight=${it.format(3)}") }
        b as IOSwapBox
        val b_weight = if (b.isDstInAgv()) 0.0
        else IOSwapOrderExecutor.calcPathWeightToPoint(
            robot.robotId, scene, pos, b.dstpointid,
            chasAngle, robot.info.canSideMove()
        ).also { IOSwapOrderExecutor.sortInsidePuttingListLog(robot, "box=${b.boxid()} pos=${pos.pointId} dst=${b.dstpointid}/${b.dstalias} angle=$chasAngle weight=${it.format(3)}") }
        return a_weight.compareTo(b_weight)
    }
}
