/*
 * Predefined condition true when the robot has a positive task id and TaskInfoService reports that
 * task paused.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object IsTaskPausedCondition: IPredefinedCondition {
    override fun name(): String = "流程:运单已暂停"

    override fun code(): String = "is-task-paused"

    override fun eval(robot: SmartAgv2403): Boolean {
        val taskId = robot.taskid()
        // An id of zero or below skips the service lookup and gives false.
        return taskId > 0L && TaskInfoService.istaskpaused(taskId)
    }
}
