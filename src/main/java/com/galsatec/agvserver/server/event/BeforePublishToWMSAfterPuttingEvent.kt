/*
 * Bundles a robot, an IOSwapBox and a CellInfo into one read-only value object.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.domain.CellInfo
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforePublishToWMSAfterPuttingEvent(
    val robot: SmartAgv2403,
    val box: IOSwapBox,
    val cell: CellInfo
)
