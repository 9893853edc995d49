/*
 * Carries a robot's move between two points along its paths, plus a speed.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * Only speed is a var, so it alone can be replaced after construction.
 */
data class BeforeApplyMovingSpeedEvent(
    val robot: SmartAgv2403,
    val from: PointModel,
    val to: PointModel,
    val pathList: List<PathModel>,
    var speed: Double
)
