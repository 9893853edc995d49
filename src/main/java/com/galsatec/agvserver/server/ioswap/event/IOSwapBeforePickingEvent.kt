package com.galsatec.agvserver.server.ioswap.event

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

// 取箱之前事件, 可以选择跳过取箱
data class IOSwapBeforePickingEvent(
    val robot: SmartAgv2403,
    val boxlist: List<IOSwapBox>,
    val box: IOSwapBox,
    var cancelled: Boolean = false
)
