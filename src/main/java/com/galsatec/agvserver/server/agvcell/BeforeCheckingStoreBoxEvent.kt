/*
 * Pairs a robot with a box and a writable forced flag that starts false.
 */
package com.galsatec.agvserver.server.agvcell

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeCheckingStoreBoxEvent(
    val robot: SmartAgv2403,
    val box: IOSwapBox,
    var forced: Boolean = false,
)
