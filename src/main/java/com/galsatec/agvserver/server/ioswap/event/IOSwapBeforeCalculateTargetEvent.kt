package com.galsatec.agvserver.server.ioswap.event

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

// 在换箱流程中, 要去选择目标箱子之前触发, 可以通过 cancelled 取消
data class IOSwapBeforeCalculateTargetEvent(
    val robot: SmartAgv2403,
    val boxlist: List<IOSwapBox>,
    var cancelled: Boolean = false,

)
