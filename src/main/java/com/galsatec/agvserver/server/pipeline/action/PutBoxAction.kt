/*
 * Sends a release-box command so the robot sets down the box on its lift at a storage cell. The
 * cell and the box code come from two script parameters that ParamScriptEvaluator evaluates. The
 * box must appear in the puttable list and must match the lift box code, ignoring case, and the
 * robot must stand on the cell's point. After a per-robot rate limit, IOSwapBeforePuttingEvent and
 * then BeforePuttingBoxEvent are raised in that order; either listener can cancel, and the command
 * is sent only if neither does. Each failed check logs a warning and returns without sending; a
 * rate-limit refusal returns silently.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.constant.BoxReleaseModes
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.event.BeforePuttingBoxEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforePuttingEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamShape
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.pipeline.service.ActionRateLimitService
import com.galsatec.agvserver.server.projectsetting.scanmode.ProjectScanModeService
import com.galsatec.agvserver.server.rcs.agvcmd.ReleaseBoxCmd
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 从抱叉位放料箱（发送放货指令），并在放货前事件中做取消控制
 */
object PutBoxAction: IAction {
    private fun log(robotId: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)
    }

    /**
     * Parameter codes that execute matches against ParamModel.code to find its two inputs.
     */
    private const val CODE_CELL = "cell"
    private const val CODE_BOX_CODE = "boxCode"
    override fun name(): String = "从抱叉位放料箱"
    override fun code(): String = "put-box"
    override fun parameters(): List<ParamSpec> {
        return listOf(
            ParamSpec(CODE_CELL, "放货储位", shapes = setOf(ParamShape.SCRIPT)),
            ParamSpec(CODE_BOX_CODE, "料箱箱码"),
        )
    }

    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {
        val cellParamModel = parameters.firstOrNull { it.code == CODE_CELL }
        if (cellParamModel == null || cellParamModel.script == null) {
            executeLog(robot, "WARNING return missing param cell")
            return
        }
        val cellScript = cellParamModel.script!!
        // The result is cast with as?, so a script that yields null or any non-CellInfo value
        // stops here.
        val cell = ParamScriptEvaluator.eval(robot, cellScript) as? CellInfo
        if (cell == null) {
            executeLog(robot, "WARNING return param cell not CellInfo script=```$cellScript```")
            return
        }
        val boxCodeParamModel = parameters.firstOrNull { it.code == CODE_BOX_CODE }
        if (boxCodeParamModel == null || boxCodeParamModel.script == null) {
            executeLog(robot, "WARNING return missing param boxCode")
            return
        }
        val boxCodeScript = boxCodeParamModel.script!!
        // A null, non-String or blank result stops here, so no command is built from an empty
        // code.
        val boxCode = ParamScriptEvaluator.eval(robot, boxCodeScript) as? String
        if (boxCode.isNullOrBlank()) {
            executeLog(robot, "WARNING return box code blank script=```$boxCodeScript``` value=$boxCode")
            return
        }
        // The match ignores case; if several puttable boxes share the code, the first one in list
        // order is used.
        val putBox = Common.getPuttableBoxList(robot).filter { it.boxcode.equals(boxCode, true) }
            .firstOrNull()
        if (putBox == null) {
            executeLog(robot, "WARNING return box not puttable box=$boxCode")
            return
        }
        // The command carries the box's own stored code, not the parameter value, which may differ
        // in letter case.
        val cmdBoxCode = putBox.boxcode
        if (cmdBoxCode.isNullOrBlank()) {
            executeLog(robot, "WARNING return box code blank itemid=${putBox.itemid}")
            return
        }
        val liftBoxCode = Common.getLiftBoxCode(robot)
        // The lift must hold this same box, compared ignoring case; an empty lift reading rejects
        // the put.
        if (liftBoxCode.isNullOrBlank() || !liftBoxCode.equals(cmdBoxCode, true)) {
            executeLog(robot, "WARNING return box not on lift box=$cmdBoxCode lift=$liftBoxCode")
            return
        }
        val pos = robot.pos()
        if (pos == null) {
            executeLog(robot, "WARNING return position null")
            return
        }
        // The robot must be exactly on the cell's point, not merely near it.
        if (pos.pointId != cell.pointid) {
            executeLog(robot, "WARNING return not at cell point pos=${pos.pointId} cell=${cell.pointid} box=$cmdBoxCode")
            return
        }
        // Placed after all the checks, so invalid calls return before they reach the limiter.
        if (!ActionRateLimitService.tryAcquire(this::class.java, robot.robotId)) {
            return
        }
        // Listeners get a fresh mutable copy of the robot's box list together with the box about
        // to be put.
        val beforePuttingEvent = IOSwapBeforePuttingEvent(robot, Common.getBoxList(robot).toMutableList(), putBox)
        EventBusService.raise(beforePuttingEvent)
        if (beforePuttingEvent.cancelled) {
            executeLog(robot, "return IOSwapBeforePuttingEvent.cancelled box=${putBox.boxid()}")
            return
        }
        val sceneModel = robot.scenemodel()
        // Built before the second event so its listeners see the exact command. boxcheck maps to
        // 1/0, and the cell's downflag chooses the FALLING or NORMAL release mode.
        val cmd = ReleaseBoxCmd(
            cell.posx, cell.posy, cell.height, cell.direction,
            cmdBoxCode,
            if (putBox.boxcheck) 1 else 0,
            ProjectScanModeService.getPuttingMode(sceneModel.sceneid, cell.aliasname),
            if (cell.downflag) BoxReleaseModes.FALLING.code else BoxReleaseModes.NORMAL.code,
            cmdno = robot.inccmdno()
        )
        val beforePuttingBoxEvent = BeforePuttingBoxEvent(
            robot, robot.taskid(),
            putBox.itemid, cmdBoxCode, cell.cellid, cmd
        )
        EventBusService.raise(beforePuttingBoxEvent)
        // The second cancel point. A listener that saw the finished command can still stop it from
        // being sent.
        if (beforePuttingBoxEvent.cancelled) {
            executeLog(robot, "return BeforePuttingBoxEvent.cancelled box=${putBox.boxid()}")
            return
        }
        // The command is logged before it is sent, so the log records it even if sending fails.
        executeLog(robot, "cmd=$cmd")
        robot.toSendRcsCmd(cmd)
    }

    private fun executeLog(robot: SmartAgv2403, msg: Any) = log(robot.robotId, "execute", msg)
}
