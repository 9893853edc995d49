package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.domain.TaskBatchPicking
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 批量码垛流程中放货前触发的事件。
 * 用户监听此事件可以取消该放货。
 */
data class BeforeBatchPuttingEvent(val robot:SmartAgv2403, val task: TaskInfo, val picking: TaskBatchPicking,
                                   override var cancelled:Boolean=false): ICancelable
