package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.constant.SystemCaller
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/***
 *即将标记任务为取消
 */
data class BeforeTaskCancelEvent(
    val robot: SmartAgv2403,
    val task: TaskInfo,
    val caller:SystemCaller = SystemCaller.rcs
)
