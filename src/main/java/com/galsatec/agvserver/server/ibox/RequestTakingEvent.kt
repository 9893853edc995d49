/*
 * Holds one box, its cell, task info, robot id and server info for a single taking request,
 * together with a callback.
 */
package com.galsatec.agvserver.server.ibox

import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.ioswap.IORequestResultFlag
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.serverinfo.ServerInfo

/**
 * Unlike the batch taking event, the callback takes only the result flag and no result payload.
 */
data class RequestTakingEvent(
    val robotid: Long,
    val cellinfo: CellInfo,
    val boxinfo: IOSwapBox,
    val taskInfo: TaskInfo,
    val serverinfo: ServerInfo,
    val fncallback: (IORequestResultFlag) -> Unit
)
