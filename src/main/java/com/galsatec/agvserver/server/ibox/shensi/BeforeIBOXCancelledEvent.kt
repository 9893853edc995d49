/*
 * Event payload that pairs a robot with the list of swap boxes it concerns.
 */
package com.galsatec.agvserver.server.ibox.shensi

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeIBOXCancelledEvent(
    val robot: SmartAgv2403,
    val boxlist: List<IOSwapBox>,
) {
    override fun toString(): String {
        // Prints only the robot id and four fields per box, not the full objects.
        return "BeforeIBOXCancelledEvent(robot=${robot.robotId}, boxlist=${boxlist.map { listOf(it.boxcode, it.rgstaskid, it.srcshelfname, it.srccellid) }})"
    }
}
