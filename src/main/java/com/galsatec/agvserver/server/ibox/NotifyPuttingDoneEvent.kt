/*
 * Carries the robot id, cell, box and server info for a finished putting step, with a callback
 * that receives the IORequestResultFlag.
 */
package com.galsatec.agvserver.server.ibox

import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.ioswap.IORequestResultFlag
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.serverinfo.ServerInfo

data class NotifyPuttingDoneEvent(
    val robotid: Long,
    val cellinfo: CellInfo,
    val boxinfo: IOSwapBox,
    val serverinfo: ServerInfo,
    val fncallback: (IORequestResultFlag) -> Unit
)
