/*
 * Holds a robot, a point and an angle, plus mutable withTray and cancelled flags that are both
 * false by default; cancelled overrides the ICancelable property.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeChasRotateEvent(
    val robot: SmartAgv2403,
    val pos: PointModel,
    val angle: Double,
    var withTray: Boolean = false,
    override var cancelled: Boolean = false
) : ICancelable
