package com.galsatec.agvserver.server.model

/**
 * 批量出库仓核新任务已添加
 */
data class BatchPickingTaskCreatedMsg(
    val taskId: Long
)
