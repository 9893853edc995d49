/*
 * Holds a robot and a replaceable Roadway list, plus a settable cancel flag.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.model.Roadway
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeApplyRule48Event(
    val robot: SmartAgv2403,
    var roads: List<Roadway>,
    var cancelled: Boolean = false
)
