/*
 * Event holding a robot's duty flag before and after an update; changed() reports whether they
 * differ.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class AfterDutyFlagChangedEvent (
    val robot: SmartAgv2403,

    val oldDutyFlag: RobotDutyFlag,

    val newDutyFlag: RobotDutyFlag
){
    fun changed(): Boolean = oldDutyFlag != newDutyFlag
}
