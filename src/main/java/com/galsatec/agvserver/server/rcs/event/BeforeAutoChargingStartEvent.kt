package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 自动充电开始前事件。
 * 监听方可将 [skipChargeControlStart] 置 true，跳过充电控制启动。
 */
data class BeforeAutoChargingStartEvent(
    val robot: SmartAgv2403,
    var skipChargeControlStart: Boolean = false,
)
