/*
 * Sends a charge-start command to the robot's RCS, but only when its state is up to date, it is
 * not already charging and no earlier start log is still unexpired. Only after those checks does
 * it raise an event that lets listeners suppress the command. A sent command is stored in the
 * start log before dispatch. The pipeline's last-action record then gets the command's task
 * number, or null when the command was skipped.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.autocharging.ChargingStartLog
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.pipeline.model.PipelineActionLog
import com.galsatec.agvserver.server.rcs.agvcmd.ChargeControlCmd
import com.galsatec.agvserver.server.rcs.event.BeforeAutoChargingStartEvent
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object StartChargingAction : IAction {
    private fun log(robotId: Long, method: String, msg: Any = "called") =
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)

    override fun name(): String = "开始充电"
    override fun code(): String = "start-charging"
    override fun parameters(): List<ParamSpec> = emptyList()
    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {
        if (!robot.isStateUpToDate()) {
            Common.warnThrottled(robot.robotId, "start-charging-state", "WARNING return state not up to date taskid=${robot.taskid()}")
            return
        }
        val state = robot.robotstate()
        // Read before any overwrite so the new record can carry it as prevAction.
        val action = Common.getLastAction(robot)?.action
        if (state.charging()) {
            // Marks the step done without sending anything, so a robot that is already charging
            // still advances as charge-start.
            Common.setLastAction(robot, PipelineActionLog(code(), action, robot.taskid(), tag = "charge-start"))
            log(robot.robotId, "execute", "already charging, mark charge-start")
            return
        }
        val pre = ChargingStartLog.get(robot)
        // A missing log gives null, which the "== true" check treats as expired. This path leaves
        // the last action untouched.
        if (pre?.notexpired() == true) {
            log(robot.robotId, "execute", "return previous START not expired")
            return
        }
        val evt = BeforeAutoChargingStartEvent(robot)
        EventBusService.raise(evt)
        // If a listener sets skipChargeControlStart, nothing is sent, yet the last action is still
        // tagged charge-start with a null cmdTaskNo.
        val cmd: ChargeControlCmd? = if (!evt.skipChargeControlStart) {
            try {
                ChargeControlCmd(1, robot.inccmdno()).also {
                    // The start log is stored before the send, so it stays stored even if
                    // toSendRcsCmd throws.
                    ChargingStartLog(robot.robotId, it).set(robot)
                    robot.toSendRcsCmd(it)
                    log(robot.robotId, "execute", "send cmd=$it")
                }
            } catch (e: Exception) {
                Common.warnThrottled(robot.robotId, "start-charging-send", "WARNING send failed error=${e.message}")
                // Returning here skips setLastAction, so the previous last-action record stays in
                // place.
                return
            }
        } else null
        Common.setLastAction(
            robot,
            PipelineActionLog(
                action = code(),
                prevAction = action,
                taskId = robot.taskid(),
                cmdTaskNo = cmd?.taskNo,
                tag = "charge-start"
            )
        )
    }
}
