/*
 * Predefined condition that holds when Common reports a lift box code for the robot.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object HasBoxOnLiftCondition : IPredefinedCondition {
    override fun code() = "has-box-on-lift"
    override fun name() = "抱叉:有货"
    override fun eval(robot: SmartAgv2403): Boolean {
        val boxCode = Common.getLiftBoxCode(robot) ?: return false
        // A null, empty or whitespace-only code all count as no box.
        return boxCode.isNotBlank()
    }
}
