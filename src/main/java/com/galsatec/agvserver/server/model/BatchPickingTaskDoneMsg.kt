package com.galsatec.agvserver.server.model

/**
 * 批量出库仓核-合并拣选任务已完成
 */
data class BatchPickingTaskDoneMsg(
    val taskId: Long
)
