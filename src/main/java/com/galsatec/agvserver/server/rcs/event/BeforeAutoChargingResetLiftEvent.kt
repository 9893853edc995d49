package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 自动充电重置升降前事件
 */
data class BeforeAutoChargingResetLiftEvent(
    val robot: SmartAgv2403, val dst: PointModel, var handled: Boolean = false,
    /**
     * 设为 true 时推迟升降日志。
     */
    var deferLiftLog: Boolean = false,
)
