/*
 * Event carrying a robot, a list of boxes and one chosen box, and a cancel flag from ICancelable.
 */
package com.galsatec.agvserver.server.ioswap.event

import com.galsatec.agvserver.server.event.ICancelable
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class IOSwapBeforeTakingEvent(val robot: SmartAgv2403,
                                   val boxlist: List<IOSwapBox>,
                                   val box: IOSwapBox,
                                   override var cancelled: Boolean = false): ICancelable
