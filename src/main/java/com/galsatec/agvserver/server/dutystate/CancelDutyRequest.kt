package com.galsatec.agvserver.server.dutystate

import com.galsatec.agvserver.server.constant.SystemCaller
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 撤销正在进行的工作请求
 */
data class CancelDutyRequest(
    val robot: SmartAgv2403,
    val taskid: Long, // 当前任务的taskid
    val caller: SystemCaller,
)
