/*
 * Records one robot's duty flag change for a task, stamped at creation unless a time is given;
 * timeString formats it via DateExtention.gFormat2Millis.
 */
package com.galsatec.agvserver.server.dutystate

import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.common.time.DateExtention
import java.time.LocalDateTime

/**
 * 工作状态变化的记录
 */
data class DutyChangedLog(
    val robotid: Long,
    val taskid: Long,
    val oldFlag: RobotDutyFlag,
    val newFlag: RobotDutyFlag,
    val timestamp: LocalDateTime = LocalDateTime.now()
) {
    val timeString: String get() {
        return DateExtention.gFormat2Millis.format(timestamp)
    }
}
