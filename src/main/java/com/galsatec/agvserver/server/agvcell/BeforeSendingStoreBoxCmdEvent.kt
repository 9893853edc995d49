/*
 * Holds a robot, a box, a box code list and a required layer number that stays writable.
 */
package com.galsatec.agvserver.server.agvcell

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeSendingStoreBoxCmdEvent(
    val robot: SmartAgv2403,
    val box: IOSwapBox,
    val stacks: BoxCodeList,
    var layer: Int,
)
