package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/***
 * @param cancelled 用于取消 放行本次通行许可请求
 */
data class BeforeLockingPathEvent(
    val robot: SmartAgv2403,
    val point: PointModel,
    var cancelled: Boolean = false,
)
