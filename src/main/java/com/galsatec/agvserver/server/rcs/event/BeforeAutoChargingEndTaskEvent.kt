package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 自动充电结束任务前事件。
 * 监听方可将 [blocked] 置 true。
 */
data class BeforeAutoChargingEndTaskEvent(
    val robot: SmartAgv2403,
    var blocked: Boolean = false,
)
