/*
 * Immutable value that groups a robot, a list of boxes and server info with a callback taking a
 * single IORequestResultFlag.
 */
package com.galsatec.agvserver.server.ibox

import com.galsatec.agvserver.server.ioswap.IORequestResultFlag
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.serverinfo.ServerInfo

/**
 * Unlike the other events, this one holds the robot object itself rather than a numeric robot id.
 */
data class RequestPuttingBatchEvent(
    val robot: SmartAgv2403,
    val boxlist: List<IOSwapBox>,
    val serverinfo: ServerInfo,
    val fncallback: (IORequestResultFlag) -> Unit
)
