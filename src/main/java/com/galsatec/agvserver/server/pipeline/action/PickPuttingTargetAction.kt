/*
 * Chooses the box the robot should put next and stores it with Common.setPuttingTarget. A puttable
 * box whose boxcode matches the lift box code, ignoring case, wins outright. Otherwise each
 * puttable box is scored by map distance from the robot's current position to its destination
 * point, and the closest, deepest one is chosen. An empty puttable list or an unknown robot
 * position logs a WARNING and sets nothing.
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

object PickPuttingTargetAction : IAction {


    private fun log(robotId: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)
    }

    override fun name(): String {
        return "选择放货目标"
    }

    override fun code(): String {
        return "pick-putting-target"
    }

    override fun parameters(): List<ParamSpec> = emptyList()

    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {
        val puttableBoxes = Common.getPuttableBoxList(robot)
        if (puttableBoxes.isEmpty()) { // 丢弃当前入参
            logExecute(robot, "WARNING put list empty")
            return
        }

        val putTargetLift = Common.getLiftBoxCode(robot)
        // A lift code with no puttable match is logged and falls through to the distance choice.
        if (putTargetLift != null && putTargetLift.isNotBlank()) { // 优先从抱叉的车内层中取料箱
            val liftBox = puttableBoxes.firstOrNull { it.boxcode.equals(putTargetLift, ignoreCase = true) }
            if (liftBox != null) { // 车内层不为空，且抱叉位有料箱
                Common.setPuttingTarget(robot, liftBox)
                return
            }
            // 丢弃当前入参
            logExecute(robot, "WARNING lift box not puttable lift=$putTargetLift")
        }

        // 选择最近的目标
        val sceneModel = robot.scenemodel()
        val robotPoint = robot.pos() ?: run {
            logExecute(robot, "WARNING position null")
            return
        }
        val putBoxes = puttableBoxes.map { box ->
            val destPoint = sceneModel.pointOf(box.dstpointid) ?: PointModel.gEmptyPoint
            Pair(
                box,
                if (destPoint.isEmpty())
                    SceneModel.gInvalidDistance
                else
                    sceneModel.getMapDistance(robotPoint, destPoint, robot.info.canSideMove()),
            )
        }
        // Sorts by distance ascending, breaking ties with larger dstdepth first: A(5,1), B(5,3),
        // C(7,2) picks B; first() can't fail because the list was checked non-empty.
        val box = putBoxes.sortedWith(compareBy<Pair<IOSwapBox, Double>> { it.second }.thenByDescending { it.first.dstdepth }).first().first
        Common.setPuttingTarget(robot, box)
    }

    private fun logExecute(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "execute", msg)
    }
}
