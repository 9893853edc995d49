/*
 * Bundles a robot, an operation flag and a box with a cancelled flag that starts false and stays
 * writable.
 */
package com.galsatec.agvserver.server.agvcell

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.ioswap.IOSwapOPFlag
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeMovingToWorkingTargetEvent(
    val robot: SmartAgv2403,
    val opflag: IOSwapOPFlag,
    val box: IOSwapBox,
    var cancelled: Boolean = false,
)
