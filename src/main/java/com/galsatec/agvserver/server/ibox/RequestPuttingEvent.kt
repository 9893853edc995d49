/*
 * Bundles one box with its cell, task, server info and robot id into an immutable value for a
 * single putting request.
 */
package com.galsatec.agvserver.server.ibox

import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.ioswap.IORequestResultFlag
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.ioswap.RequestStoreResult
import com.galsatec.agvserver.server.serverinfo.ServerInfo

/**
 * The callback gets a result flag and a nullable RequestStoreResult.ResultContent, so receivers
 * must handle null content; the generated equals and hashCode include the callback field.
 */
data class RequestPuttingEvent(
    val robotid: Long,
    val cellinfo: CellInfo,
    val boxinfo: IOSwapBox,
    val serverinfo: ServerInfo,
    val taskInfo: TaskInfo,
    val fncallback: (IORequestResultFlag, RequestStoreResult.ResultContent?) -> Unit
)
