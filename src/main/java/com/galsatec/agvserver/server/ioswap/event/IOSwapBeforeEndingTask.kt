package com.galsatec.agvserver.server.ioswap.event

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

// 在IO流程结束之前, 可以在这里对结束做一些操作
data class IOSwapBeforeEndingTask(
    val robot: SmartAgv2403,
    val boxlist: List<IOSwapBox> = listOf(),
    var cancelled: Boolean = false
)
