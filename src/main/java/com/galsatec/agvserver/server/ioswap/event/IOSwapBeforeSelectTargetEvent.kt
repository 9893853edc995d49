/*
 * Holds a robot, a read-only box list and an action that may be null.
 */
package com.galsatec.agvserver.server.ioswap.event

import com.galsatec.agvserver.server.ioswap.IOSwapAction
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * cancelled is a plain property here, since the class does not implement ICancelable.
 */
data class IOSwapBeforeSelectTargetEvent(
    val robot: SmartAgv2403,
    val boxlist: List<IOSwapBox>,
    val action: IOSwapAction?,
    var cancelled: Boolean = false
)
