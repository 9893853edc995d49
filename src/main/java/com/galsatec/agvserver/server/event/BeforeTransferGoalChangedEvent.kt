package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * @property current 当前点
 */
data class BeforeTransferGoalChangedEvent(
    val robot: SmartAgv2403,
    val current: PointModel,
    val next: PointModel,
    override var cancelled: Boolean = false
) : ICancelable
