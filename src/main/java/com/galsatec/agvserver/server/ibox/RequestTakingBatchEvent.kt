/*
 * Groups a robot id, a scene model and a list of boxes with server info for a batch taking
 * request.
 */
package com.galsatec.agvserver.server.ibox

import com.galsatec.agvserver.server.ioswap.IORequestResultFlag
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.serverinfo.ServerInfo

/**
 * The callback receives a result flag and an IBOXRequestDeliversResult that may be null.
 */
data class RequestTakingBatchEvent(
    val robotid: Long,
    val scene: SceneModel,
    val boxlist: List<IOSwapBox>,
    val serverinfo: ServerInfo,
    val fncallback: (IORequestResultFlag,IBOXRequestDeliversResult?) -> Unit
)
