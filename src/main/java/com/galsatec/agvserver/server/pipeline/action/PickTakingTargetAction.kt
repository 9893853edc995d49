/*
 * Chooses which takable box the robot should fetch next. It reads the takable list from Common,
 * measures the map distance from the robot's current position to each box's source point, and
 * records the closest box as the taking target. Ties go to the box with the smaller srcdepth. An
 * empty list or an unknown position only logs a warning and leaves the target unchanged.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object PickTakingTargetAction : IAction {
    private fun log(robotId: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)
    }

    override fun name(): String = "选择取货目标"
    override fun code(): String = "pick-taking-target"
    override fun parameters(): List<ParamSpec> = emptyList()

    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {
        val takeList = Common.getTakableBoxList(robot)
        // Checked first so that the later first() call always has at least one element.
        if (takeList.isEmpty()) {
            executeLog(robot, "WARNING take list empty")
            return
        }
        val sceneModel = robot.scenemodel()
        val pos = robot.pos()
        if (pos == null) {
            executeLog(robot, "WARNING position null")
            return
        }

        // nearest box first; equal distances fall back to the shallower source depth
        val distanceList = takeList.map {
            // A source point that the scene cannot resolve falls back to the empty point, so that
            // box is still ranked instead of the lookup failing.
            val point = sceneModel.pointOf(it.srcpointid) ?: PointModel.gEmptyPoint
            val distance = if (point.isEmpty()) {
                // Unresolved points get the scene's invalid-distance value in place of a real
                // measurement.
                SceneModel.gInvalidDistance
            } else {
                // The robot's side-move capability is passed in, so the distance depends on how
                // this robot can move.
                sceneModel.getMapDistance(pos, point, robot.info.canSideMove())
            }
            Pair(it, distance)
        }.sortedWith(
            compareBy(Pair<IOSwapBox, Double>::second).
                thenBy { it.first.srcdepth }
        )

        // Only the single best box is stored. Example: boxes at distances 3.0 (depth 2), 3.0
        // (depth 1) and 5.0 sort to the 3.0/depth-1 box, which becomes the target.
        Common.setTakingTarget(robot, distanceList.first().first)
    }

    private fun executeLog(robot: SmartAgv2403, msg: Any) = log(robot.robotId, "execute", msg)
}
