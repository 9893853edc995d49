/*
 * Completion event for a task; puttingFlag always inverts takingFlag.
 */
package com.galsatec.agvserver.server.notify.les.seqin

/**
 * 编号领拣任务完成事件
 */
data class SeqinTaskDoneEvent(
    val taskId: Long,
    val takingFlag: Boolean,
) {

    val puttingFlag: Boolean
        get() = !takingFlag

}
