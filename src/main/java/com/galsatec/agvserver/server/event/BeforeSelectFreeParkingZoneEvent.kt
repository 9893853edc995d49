/*
 * Bundles a robot with its candidate parking points, plus a cancellation flag.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * zonelist and cancelled are var, so a receiver can reassign them; cancelled starts false.
 */
data class BeforeSelectFreeParkingZoneEvent(val robot: SmartAgv2403,
                                            var zonelist:List<PointModel>,
                                            var cancelled:Boolean=false)
