/*
 * Carries a robot, its current position and the passing point it could not lock;
 * optionalPassingPoint is the only mutable field and defaults to null.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class AfterFailedLockingPassingPointEvent(
    val robot:SmartAgv2403,
    val position:PointModel,
    val passing:PointModel,
    var optionalPassingPoint:PointModel? = null
)
