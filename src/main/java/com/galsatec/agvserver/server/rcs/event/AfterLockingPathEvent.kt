package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 占路结束事件
 */
data class AfterLockingPathEvent(
    val robot: SmartAgv2403,
    val point: PointModel,
)
