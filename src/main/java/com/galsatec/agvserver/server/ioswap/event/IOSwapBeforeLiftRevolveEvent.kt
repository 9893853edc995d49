package com.galsatec.agvserver.server.ioswap.event

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

// 回转之前事件, 可以在这个事件里取消本次回转
data class IOSwapBeforeLiftRevolveEvent(
    val robot: SmartAgv2403,
    val box: IOSwapBox,
    val shelfheight: Double,
    val shelfangle: Double,
    val scanmode: Int,

    var cancelled: Boolean = false
)
