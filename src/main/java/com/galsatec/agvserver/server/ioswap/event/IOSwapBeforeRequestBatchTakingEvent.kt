/*
 * Same shape as the batch putting event: a robot, a read-only box list and a reassignable
 * cancelled flag, false by default.
 */
package com.galsatec.agvserver.server.ioswap.event

import com.galsatec.agvserver.server.event.ICancelable
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class IOSwapBeforeRequestBatchTakingEvent(
    val robot: SmartAgv2403,
    val boxes: List<IOSwapBox>,
    override var cancelled: Boolean = false
): ICancelable
