package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 任务绑定完成事件。
 */
data class AfterTaskBindingEvent(
    val robot: SmartAgv2403,
    val taskinfo: TaskInfo,
)
