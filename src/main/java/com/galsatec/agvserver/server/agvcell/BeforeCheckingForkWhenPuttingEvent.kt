/*
 * Bundles a robot, a box and a box code list with a cancelled flag that starts false and stays
 * writable.
 */
package com.galsatec.agvserver.server.agvcell

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeCheckingForkWhenPuttingEvent(
    val robot: SmartAgv2403,
    val box: IOSwapBox,
    val stacks: BoxCodeList,
    var cancelled: Boolean = false,
)
