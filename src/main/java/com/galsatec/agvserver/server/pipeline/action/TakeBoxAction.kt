/*
 * Implements the take-box pipeline action. It runs only when the robot's lift holds no box. It
 * resolves the target cell and box code from parameter scripts, checks that the box is in the
 * robot's takable list and that the robot stands on the cell's point, then sends a TakeBoxCmd.
 * Each failed check logs a WARNING through executeLog and returns without sending anything.
 * Between validation and dispatch sit a per-robot rate limit and two cancellable events,
 * IOSwapBeforeTakingEvent then BeforeTakingBoxEvent; either event being cancelled stops the
 * command.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.event.BeforeTakingBoxEvent
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeTakingEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamShape
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.pipeline.service.ActionRateLimitService
import com.galsatec.agvserver.server.projectsetting.boxcheck.ProjectBoxcheckService
import com.galsatec.agvserver.server.projectsetting.scanmode.ProjectScanModeService
import com.galsatec.agvserver.server.rcs.agvcmd.TakeBoxCmd
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 动作码：take-box
 * 功能：从取货储位取货
 */
object TakeBoxAction : IAction {

    /**
     * Codes matched against ParamModel.code in execute; they must equal the codes declared in
     * parameters().
     */
    private const val CODE_CELL: String = "cell"
    private const val CODE_BOX_CODE: String = "boxCode"

    private fun log(robotId: Long, method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)

    override fun name(): String {
        return "取料箱到抱叉位"
    }

    override fun code(): String {
        return "take-box"
    }

    override fun parameters(): List<ParamSpec> {
        return listOf(
            ParamSpec(CODE_CELL, "取货储位", shapes = setOf(ParamShape.SCRIPT)),
            ParamSpec(CODE_BOX_CODE, "料箱箱码")
        )
    }

    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {

        val liftBoxCode = Common.getLiftBoxCode(robot)
        // Proceeds only when the lift code is non-null and blank; a null code, like a non-blank
        // one, falls to the else branch and is logged as lift not empty.
        if (liftBoxCode != null && liftBoxCode.isBlank()) {
            val cellParam: ParamModel? = parameters.firstOrNull { it.code == CODE_CELL }
            val cellScript: String? = cellParam?.script
            if (null == cellScript) {
                executeLog(robot, "WARNING return missing param cell")
                return
            }
            // The raw script is evaluated without extra variables; a null result or any type other
            // than CellInfo aborts the action.
            val cellInfo: CellInfo = (ParamScriptEvaluator.eval(robot, cellScript) as? CellInfo) ?: run {
                executeLog(robot, "WARNING return param cell not CellInfo script=```$cellScript```")
                return
            }
            val boxCodeParam: ParamModel? = parameters.firstOrNull { it.code == CODE_BOX_CODE }
            val boxCodeScript: String? = boxCodeParam?.script
            if (null == boxCodeScript) {
                executeLog(robot, "WARNING return missing param boxCode")
                return
            }
            val boxCode: String? = ParamScriptEvaluator.eval(robot, boxCodeScript) as? String
            if (boxCode.isNullOrBlank()) {
                executeLog(robot, "WARNING return box code blank script=```$boxCodeScript``` value=$boxCode")
                return
            }
            // Matching ignores case and takes the first hit, and from here on the list entry's own
            // boxcode is used: if the script yields "ab12" and the takable list holds "AB12", the
            // command carries "AB12".
            val takableBox: IOSwapBox = Common.getTakableBoxList(robot).firstOrNull { it.boxcode.equals(boxCode, ignoreCase = true) } ?: run {
                executeLog(robot, "WARNING return box not takable box=$boxCode")
                return
            }
            val takableBoxCode: String = takableBox.boxcode.takeUnless { it.isNullOrBlank() } ?: run {
                executeLog(robot, "WARNING return box code blank itemid=${takableBox.itemid}")
                return
            }
            val pos: PointModel = robot.pos() ?: run {
                executeLog(robot, "WARNING return position null")
                return
            }
            // The robot must already stand on the cell's point id, compared by exact equality.
            if (pos.pointId != cellInfo.pointid) {
                executeLog(robot,"WARNING return not at cell point pos=${pos.pointId} cell=${cellInfo.pointid} box=$takableBoxCode")
                return
            }

            // 同一机器人限流，避免重复下发
            if (!ActionRateLimitService.tryAcquire(this::class.java, robot.robotId)) return

            // The rate limit is only reached once every validation has passed, and a refused
            // permit returns without logging. The IO swap event receives the robot's full box list
            // plus the chosen box.
            val ioSwapEvent: IOSwapBeforeTakingEvent = IOSwapBeforeTakingEvent(robot, Common.getBoxList(robot), takableBox)
            EventBusService.raise(ioSwapEvent)
            if (ioSwapEvent.cancelled) {
                executeLog(robot, "return IOSwapBeforeTakingEvent.cancelled box=${takableBox.boxid()}")
                return
            }

            val scene: SceneModel = robot.scenemodel()
            // Shelf coordinates and orientation come straight from the CellInfo, while box-check
            // and scan modes are looked up by scene id and cell alias. inccmdno() runs here,
            // before BeforeTakingBoxEvent, so it is called even when that event is then cancelled.
            val rcsCmd: TakeBoxCmd = TakeBoxCmd(
                shelvePositionX = cellInfo.posx, shelvePositionY = cellInfo.posy, shelvePositionZ = cellInfo.height, shelveOrientation = cellInfo.direction, boxId = takableBoxCode,
                boxCheck = ProjectBoxcheckService.getCheckingMode(scene.sceneid, cellInfo.aliasname, takableBoxCode),
                scanMode = ProjectScanModeService.getTakingMode(scene.sceneid, cellInfo.aliasname),
                cmdno = robot.inccmdno()
            )
            // The finished command travels with the event, so listeners see exactly what would be
            // sent.
            val beforeEvent: BeforeTakingBoxEvent = BeforeTakingBoxEvent(robot, robot.taskid(), takableBox.itemid, takableBoxCode, cellInfo.cellid, rcsCmd)
            EventBusService.raise(beforeEvent)
            if (beforeEvent.cancelled) {
                executeLog(robot, "return BeforeTakingBoxEvent.cancelled box=${takableBox.boxid()}")
                return
            }

            executeLog(robot,"cmd=$rcsCmd")
            robot.toSendRcsCmd(rcsCmd)
        } else {
            executeLog(robot, "WARNING return lift not empty code=$liftBoxCode")
        }
    }

    private fun executeLog(robot: SmartAgv2403, msg: Any?) = log(robot.robotId, "execute", msg)

}
