/*
 * Pairs a robot with its position and goal points; parkOnly defaults to false.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * Only handled and message are mutable, starting as false and null.
 */
data class BeforeQueryOuterPlannerEvent(
    val robot: SmartAgv2403,
    val position: PointModel,
    val goal: PointModel,
    val parkOnly: Boolean = false,
    var handled: Boolean = false,
    var message: String? = null,
)
