/*
 * Fills a command log record from a robot command message, adding the robot's current task id from
 * a lookup and the current time.
 */
package com.galsatec.agvserver.server.hacluster

import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.common.time.DateExtention
import java.time.LocalDateTime

data class AgvCmdLog(
    var robotId: Long = 0, var taskId: Long = 0,
    var cmdno: Long = 0, var content: String? = null, var timestamp: String? = null
) {
    /**
     * Overwrites all five fields and returns this same instance, so calls can be chained.
     */
    fun set(msg: RcsCmdMsg): AgvCmdLog {
        robotId = msg.robotId
        val agv = RobotLsmService[msg.robotId]
        // Falls back to 0 when no robot is found for the id or its task id is null.
        taskId = agv?.taskid() ?: 0
        cmdno = msg.cmd.taskNo
        content = msg.cmd.toString()
        timestamp = LocalDateTime.now().format(DateExtention.gFormat2Millis)
        return this
    }
}
