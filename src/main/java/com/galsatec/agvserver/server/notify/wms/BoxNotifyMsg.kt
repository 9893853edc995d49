/*
 * Report for one box command; ioStatus is mutable and starts at Nil, timestamp is taken at
 * construction, and puttingFlag inverts takingFlag.
 */
package com.galsatec.agvserver.server.notify.wms

import com.galsatec.common.Helpers

/**
 * 搬运消息
 * 可指示是 到位  还是 完成
 */
data class BoxNotifyMsg(
    val taskId: Long,
    val cmdNo: Long,
    val cellNo: String,
    val boxCode: String,
    val ioFlag: IOFlag,
    var ioStatus: IOStatus = IOStatus.Nil,
    val takingFlag: Boolean = false,
    val timestamp: Long = Helpers.timestamp(),
) {

    val puttingFlag: Boolean
        get() = !takingFlag

}
