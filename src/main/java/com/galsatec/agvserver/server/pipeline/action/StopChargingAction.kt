/*
 * Sends a charge-stop command after the start action's checks, with the charging test inverted. A
 * stale state aborts, a robot that is not charging is only marked charge-stop, and an unexpired
 * stop log suppresses a resend. Unlike starting, no event is raised before sending. The
 * last-action record is written only when the send does not throw.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.autocharging.ChargingStopLog
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.pipeline.model.PipelineActionLog
import com.galsatec.agvserver.server.rcs.agvcmd.ChargeControlCmd
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object StopChargingAction : IAction {
    private fun log(robotId: Long, method: String, msg: Any = "called") =
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)

    override fun name(): String = "停止充电"
    override fun code(): String = "stop-charging"
    override fun parameters(): List<ParamSpec> = emptyList()
    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {
        if (!robot.isStateUpToDate()) {
            Common.warnThrottled(robot.robotId, "stop-charging-state", "WARNING return state not up to date taskid=${robot.taskid()}")
            return
        }
        val state = robot.robotstate()
        val action = Common.getLastAction(robot)?.action
        // A robot that is not charging counts as already stopped and is recorded as charge-stop
        // without any command.
        if (!state.charging()) {
            Common.setLastAction(robot, PipelineActionLog(code(), action, robot.taskid(), tag = "charge-stop"))
            log(robot.robotId, "execute", "already stopped, mark charge-stop")
            return
        }
        val pre = ChargingStopLog.get(robot)
        // A null log fails the "== true" check, so a first stop always proceeds.
        if (pre?.notexpired() == true) {
            log(robot.robotId, "execute", "return previous STOP not expired")
            return
        }
        try {
            // Passes 0 where the start action passes 1.
            val cmd = ChargeControlCmd(0, robot.inccmdno())
            // The stop log is stored before the send, so it stays stored even if the send throws.
            ChargingStopLog(robot.robotId, cmd).set(robot)
            robot.toSendRcsCmd(cmd)
            // Inside the try after the send, so a throwing send leaves the previous last action in
            // place.
            Common.setLastAction(
                robot,
                PipelineActionLog(
                    action = code(),
                    prevAction = action,
                    taskId = robot.taskid(),
                    cmdTaskNo = cmd.taskNo,
                    tag = "charge-stop"
                )
            )
            log(robot.robotId, "execute", "send cmd=$cmd")
        } catch (e: Exception) {
            // The exception is swallowed here; the warning is throttled under its own key,
            // separate from the state warning.
            Common.warnThrottled(robot.robotId, "stop-charging-send", "WARNING send failed error=${e.message}")
        }
    }
}
