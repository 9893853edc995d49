/*
 * Groups, for one request, the robot, the box list, one box, srcflag, a cause text and an fncancel
 * callback taking a Boolean.
 */
package com.galsatec.agvserver.server.staticrules.rule74

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class RequestContext(
    val robot: SmartAgv2403,
    val boxlist: List<IOSwapBox>,
    val box: IOSwapBox,
    val srcflag: Boolean,
    val cause: String,
    val fncancel: (Boolean) -> Unit
)
