/*
 * Event data for a robot whose lock at a position failed; shape key and shape may be null, and
 * blockers defaults to empty.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class AfterFailedLockingCirclePointEvent (
    val robot: SmartAgv2403,

    val position: PointModel,

    val shapekey: String? = null,

    val shape: IShape? = null,

    /**
     * 阻挡的AGV
     */
    val blockers: List<Long> = emptyList()

)
