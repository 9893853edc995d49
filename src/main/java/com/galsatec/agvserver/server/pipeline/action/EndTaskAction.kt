/*
 * Ends the robot's current task at most once per task id. It skips ids of zero or below and ids
 * that already have an end-task record. It then raises IOSwapBeforeEndingTask, which a listener
 * may cancel. If not cancelled, it records the end, marks the pipeline instance completed, writes
 * a task log entry and raises afterTaskDone. Log lines go to the robot Influx table under the
 * robot's id.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.constant.AgvActionFlag
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeEndingTask
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.pipeline.model.PipelineState
import com.galsatec.agvserver.server.pipeline.service.ActionLoggingService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers

/**
 * 结束运单。
 * 按 taskid 记录结束事实，已结束的运单不会重复结束；结束后把流水线实例置为已完成。
 */
object EndTaskAction : IAction {
    /**
     * The presence of this key for a robot and task is what makes repeat calls return early.
     */
    const val ACTION_KEY_END_TASK = "pipeline#endtask"

    override fun name() = "结束运单"
    override fun code() = "end-task"
    /**
     * The action takes no parameters, and execute ignores the list it is given.
     */
    override fun parameters(): List<ParamSpec> = emptyList()

    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {
        val taskid = robot.taskid()
        if (taskid <= 0L) {
            executeLog(robot, "WARNING return invalid taskid=$taskid")
            return
        }
        // This check runs before the event, so listeners are not notified again for a task that
        // has already ended.
        if (ActionLoggingService.exists(robot.robotId, taskid, ACTION_KEY_END_TASK)) {
            executeLog(robot, "return already ended taskid=$taskid")
            return
        }
        val event = IOSwapBeforeEndingTask(robot, Common.getBoxList(robot))
        EventBusService.raise(event)
        // A cancelled end returns before the fact is recorded, so a later call can try again.
        if (event.cancelled) {
            executeLog(robot, "return IOSwapBeforeEndingTask.cancelled taskid=$taskid")
            return
        }
        // A failed add is only logged, and the steps below still run.
        if (!ActionLoggingService.add(robot.robotId, taskid, ACTION_KEY_END_TASK)) {
            executeLog(robot, "WARNING endtask fact not persisted taskid=$taskid")
        }
        // When there is no pipeline instance, the state update is skipped but the task still ends.
        Common.getInstance(robot)?.apply {
            state = PipelineState.COMPLETED
            updatedAt = Helpers.now()
        }
        // For task 42, the entry is the flag name followed by " 42".
        robot.savetasklog(AgvActionFlag.EndTask.name + " " + taskid)
        executeLog(robot, "end task taskid=$taskid")
        robot.raise("afterTaskDone")
    }

    private fun executeLog(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "execute", msg)
    }

    private fun log(robotId: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)
    }
}
