/*
 * Asks the duty-state helper to resume the robot's task when its duty flag allows it. A NOTICED
 * robot is skipped with a throttled warning, and any flag other than RESPECTED or UTILIZED is
 * skipped with a plain log. Attempts are limited to one per robot per second through
 * lastRequestAt, which all calls share. Failures and exceptions from resumeduty are reported
 * through Common.warnThrottled and are not rethrown.
 */
package com.galsatec.agvserver.server.pipeline.action

import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.dutystate.DutyStateHelper
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.ParamModel
import com.galsatec.agvserver.server.pipeline.model.ParamSpec
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object ResumeTaskAction : IAction {
    /**
     * Maps robotId to the System.nanoTime of the last resume attempt, whether or not that attempt
     * succeeded. Entries are never removed here.
     */
    private val lastRequestAt = ConcurrentHashMap<Long, Long>()

    private fun log(robotId: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)
    }

    override fun name(): String = "恢复运单"
    override fun code(): String = "resume-task"
    override fun parameters(): List<ParamSpec> = emptyList()

    override fun execute(robot: SmartAgv2403, parameters: List<ParamModel>) {
        // NOTICED is checked before the allowed-flags test so it gets a throttled warning instead
        // of the plain skip log.
        if (robot.dutyflag == RobotDutyFlag.NOTICED) {
            Common.warnThrottled(
                robot.robotId,
                "resume-task-noticed",
                "WARNING skip resume: maintenance dutyflag=NOTICED taskid=${robot.taskid()}"
            )
            return
        }
        val allowedFlags = arrayOf(RobotDutyFlag.RESPECTED, RobotDutyFlag.UTILIZED)
        if (!allowedFlags.contains(robot.dutyflag)) {
            log(robot.robotId, "execute", "skip dutyflag=${robot.dutyflag}")
            return
        }
        // at most one resume request per robot per second
        val now = System.nanoTime()
        val lastAt = lastRequestAt[robot.robotId]
        // Example: a last attempt at t followed by a call at t+0.4s returns silently, while a call
        // at t+1.2s goes on. The first call for a robot has no entry and always goes on.
        if (lastAt != null && now - lastAt < TimeUnit.SECONDS.toNanos(1)) return
        // The time is stored before resumeduty runs, so a failing or throwing attempt still counts
        // toward the one-second window.
        lastRequestAt[robot.robotId] = now
        try {
            val result = DutyStateHelper.resumeduty(robot)
            if (!result.ok) {
                Common.warnThrottled(
                    robot.robotId,
                    "resume-task-failed",
                    "WARNING resume task failed taskid=${robot.taskid()} msg=${result.msg}"
                )
            } else {
                log(robot.robotId, "execute", "resume task taskid=${robot.taskid()}")
            }
        } catch (ex: Exception) {
            // Catching here keeps a resume error from escaping execute; the error message is
            // reported with the current task id instead.
            Common.warnThrottled(
                robot.robotId,
                "resume-task-error",
                "WARNING resume task error=${ex.message} taskid=${robot.taskid()}"
            )
        }
    }
}
