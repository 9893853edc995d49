/*
 * Holds a robot, its IOSwapBox list, and a settable cancel flag with an optional reason.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeApplyRule41Event(
    val robot: SmartAgv2403,
    val boxList: List<IOSwapBox>,
    var cancelled: Boolean = false,
    var reason: String? = null
)
