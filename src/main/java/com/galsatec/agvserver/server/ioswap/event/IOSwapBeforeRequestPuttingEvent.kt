/*
 * Pairs a robot with one box and carries a reassignable cancelled flag from ICancelable, false by
 * default.
 */
package com.galsatec.agvserver.server.ioswap.event

import com.galsatec.agvserver.server.event.ICancelable
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class IOSwapBeforeRequestPuttingEvent(
    val robot: SmartAgv2403,
    val box: IOSwapBox,
    override var cancelled: Boolean = false
): ICancelable
