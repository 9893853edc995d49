package com.galsatec.agvserver.server.continuing

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * Carries the robot, its task and the task's boxes for the continuing switch.
 */
data class ContinuingSwitchRobotEvent(
    val robot: SmartAgv2403,
    val task: TaskInfo,
    val boxlist: List<IOSwapBox>

)
