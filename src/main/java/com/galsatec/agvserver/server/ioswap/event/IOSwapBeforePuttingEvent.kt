/*
 * Holds a robot, a box list and a single box; the cancelled flag from ICancelable starts false and
 * stays writable.
 */
package com.galsatec.agvserver.server.ioswap.event

import com.galsatec.agvserver.server.event.ICancelable
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * boxlist is a MutableList, so anything that receives the event can change the list itself.
 */
data class IOSwapBeforePuttingEvent(
    val robot: SmartAgv2403,
    val boxlist: MutableList<IOSwapBox>,
    val box: IOSwapBox,
    override var cancelled: Boolean = false
): ICancelable
