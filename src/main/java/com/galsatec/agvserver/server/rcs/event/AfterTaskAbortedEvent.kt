package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.constant.SystemCaller
import com.galsatec.agvserver.server.domain.TaskInfo

/**
 * 任务终止后事件
 */
data class AfterTaskAbortedEvent(
    val task: TaskInfo,
    val cause: String = "user cancelled",
    val caller: SystemCaller = SystemCaller.rcs
)
