/*
 * Chooses which taken box to notify about next: it asks Common for boxes notifiable with kind
 * TAKEN and, if any exist, stores the first as the robot's taking-notify target via
 * Common.setTakingNotifyTarget. It takes no parameters, and an empty list only logs a WARNING and
 * sets nothing in this call.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.NotifyKind
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object PickTakingNotifyTargetAction : IAction {

    private fun log(robotId: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)
    }

    override fun name(): String {
        return "选择待通知的已取料箱"
    }

    override fun code(): String {
        return "pick-taking-notify-target"
    }

    override fun parameters(): List<ParamSpec> = emptyList()

    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {
        val notifyableBoxes = Common.getNotifyableBoxList(robot, NotifyKind.TAKEN)
        if (notifyableBoxes.isEmpty()) { // 丢弃当前入参
            logExecute(robot, "WARNING notifyable list empty")
            return
        }

        // Takes the list order as Common returns it; no sorting or filtering happens here.
        val box = notifyableBoxes.first()
        logExecute(robot, "box=${box.boxid()}")
        Common.setTakingNotifyTarget(robot, box)
    }

    private fun logExecute(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "execute", msg)
    }
}
