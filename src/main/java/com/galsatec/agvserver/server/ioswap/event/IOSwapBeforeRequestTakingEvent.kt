/*
 * Same fields as the single-box putting request event: a robot, one box and a cancelled flag that
 * starts false.
 */
package com.galsatec.agvserver.server.ioswap.event

import com.galsatec.agvserver.server.event.ICancelable
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class IOSwapBeforeRequestTakingEvent(
    val robot: SmartAgv2403,
    val box: IOSwapBox,
    override var cancelled: Boolean = false
): ICancelable
