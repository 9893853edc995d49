/*
 * Arrival event for a task; puttingFlag is simply the inverse of takingFlag.
 */
package com.galsatec.agvserver.server.notify.les.seqin

/**
 * 穿梭车到位事件
 */
data class SeqinChasArriveEvent(
    val taskId: Long,
    val takingFlag: Boolean,
) {

    val puttingFlag: Boolean
        get() = !takingFlag

}
