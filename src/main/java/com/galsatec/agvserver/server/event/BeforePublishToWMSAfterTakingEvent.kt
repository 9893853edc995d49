package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 发布消息到wms到事件
 */
data class BeforePublishToWMSAfterTakingEvent(
    val robot: SmartAgv2403,
    val box: IOSwapBox,
    val cell: CellInfo
)
