/*
 * Moves the box on the lift into the robot's first empty layer by sending a store-box command. The
 * checks run in order: a box code must be on the lift, the empty-layer index must be positive, and
 * the code must match a box in the robot's box list. An unknown box raises a live alert. Next a
 * rate limiter gates the action, and an event lets listeners change the target layer. The layer is
 * rechecked against the stack list before the command is sent.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.agvcell.BeforeSendingStoreBoxCmdEvent
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.pipeline.service.ActionRateLimitService
import com.galsatec.agvserver.server.rcs.agvcmd.StoreBoxCmd
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object StoreBoxAction : IAction {
    /**
     * Fixed value passed as codeLine in the live alert raised for an unknown box.
     */
    private const val LIVE_ALERT_CODE_LINE = 118

    private fun log(robotId: Long, method: String, msg: Any = "called") =
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)

    override fun name(): String = "抱叉位收进车内空层"
    override fun code(): String = "store-box"
    override fun parameters(): List<ParamSpec> = emptyList()
    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {
        val boxcode = Common.getLiftBoxCode(robot)
        if (boxcode.isNullOrBlank()) {
            executeLog(robot, "WARNING return no box on lift code=$boxcode")
            return
        }
        val layer = Common.firstEmptyLayerIndex(robot)
        // Zero or negative means no usable layer; index 0 is also rejected again by the
        // final-layer check.
        if (layer <= 0) {
            executeLog(robot, "WARNING return invalid layer=$layer")
            return
        }

        // Case-insensitive, so lift code "bx01" matches list entry "BX01".
        val box = Common.getBoxList(robot).firstOrNull { it.boxcode.equals(boxcode, ignoreCase = true) }
        if (box == null) {
            EventBusService.raise(
                LiveAlertMsg(
                    codeFile = this::class.java.simpleName,
                    codeLine = LIVE_ALERT_CODE_LINE,
                    message = "${robot.robotId}号车 抱叉位的货物不属于当前运单: ${boxcode}",
                    robotId = robot.robotId,
                    sceneId = robot.info.sceneId
                )
            )
            executeLog(robot, "WARNING return unknown box $boxcode")
            return
        }
        // Reached only after every validation passes; a refusal returns silently with no log.
        if (!ActionRateLimitService.tryAcquire(this::class.java, robot.robotId)) return
        val stackList = Common.getStackList(robot)
        val event = BeforeSendingStoreBoxCmdEvent(robot, box, stackList, layer)
        // Listeners may overwrite event.layer, so the layer actually used is read back from the
        // event.
        EventBusService.raise(event)
        val finalLayer = event.layer
        // The layer must lie in 1..size-1 and its slot must be blank. With stackList ["", "A",
        // ""], layer 2 passes, layer 1 fails as occupied and layer 3 fails as out of range.
        if (finalLayer <= 0 || finalLayer >= stackList.size || stackList[finalLayer].isNotBlank()) {
            executeLog(robot, "WARNING return invalid final layer=$finalLayer stack=$stackList")
            return
        }
        // boxCheck is always 0 for this action.
        val cmd = StoreBoxCmd(
            boxId = boxcode,
            boxCheck = 0,
            layerNo = finalLayer,
            cmdno = robot.inccmdno()
        )
        executeLog(robot, "cmd=$cmd")
        // Unlike the charging actions, no last-action record is written here.
        robot.toSendRcsCmd(cmd)
    }

    /**
     * Every message from this action is logged under method "execute".
     */
    private fun executeLog(robot: SmartAgv2403, msg: Any) = log(robot.robotId, "execute", msg)
}
