/*
 * Sends a robot toward a target point that a script produces and, when a tag is given, records the
 * move in the pipeline's last-action log. The target must evaluate to a PointModel and the robot
 * must report a position; otherwise execute logs a WARNING and returns before setTargetPoint. The
 * tag is evaluated only after the target is set, so the tag never blocks the move.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamShape
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.pipeline.model.PipelineActionLog
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 移动到指定目标点
 */
object MoveAction : IAction {
    override fun name(): String = "移动AGV"
    override fun code(): String = "move"

    private val CODE_DST = "dst"
    private val CODE_TAG = "tag"

    override fun parameters(): List<ParamSpec> {
        return listOf(
            ParamSpec(CODE_DST, "目标点位", true, setOf(ParamShape.SCRIPT)),
            ParamSpec(CODE_TAG, "指令标记（写前序action）", false, setOf(ParamShape.VALUE))
        )
    }

    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {
        // Only the script of dst is read; a dst given as a fixed value counts as missing here.
        val dstScript = parameters.firstOrNull { it.code == CODE_DST }?.script
        if (dstScript == null) {
            executeLog(robot, "WARNING return missing param ${CODE_DST}")
            return
        }
        val dst = ParamScriptEvaluator.eval(robot, dstScript) as? PointModel
        if (dst == null) {
            executeLog(robot, "WARNING return param ${CODE_DST} not PointModel script=```$dstScript```")
            return
        }
        val pos = robot.pos()
        if (pos == null) {
            executeLog(robot, "WARNING return position null dst=${dst.pointId}")
            return
        }
        val scene = robot.scenemodel()
        robot.setTargetPoint(scene, pos, dst)
        val tag = parameters.firstOrNull { it.code == CODE_TAG }
            ?.let { ParamScriptEvaluator.evalField(robot, it) }
            .let { it as? String }
        // A tag that is absent, blank or not a String leaves the last-action record untouched.
        if (!tag.isNullOrBlank()) {
            val last = Common.getLastAction(robot)
            // Repeating a move with the same tag keeps the earlier prevAction instead of pointing
            // at this move itself. Example: if the last action is X, two moves tagged A in a row
            // both store prevAction X.
            val prevCode = if (last?.action == code() && last.tag == tag) {
                last.prevAction
            } else {
                last?.action
            }
            Common.setLastAction(robot, PipelineActionLog(code(), prevCode, robot.taskid(), tag = tag))
        }
    }

    private fun log(robotId: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)
    }

    private fun executeLog(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "execute", msg)
    }
}
