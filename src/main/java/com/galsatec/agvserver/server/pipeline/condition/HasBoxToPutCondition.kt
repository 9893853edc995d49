/*
 * Predefined condition that holds when Common.getPuttableBoxList returns at least one box for the
 * robot.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object HasBoxToPutCondition : IPredefinedCondition {
    override fun code() = "has-box-to-put"
    override fun name() = "运单:有待放料箱"
    override fun eval(robot: SmartAgv2403): Boolean {
        return Common.getPuttableBoxList(robot).isNotEmpty()
    }
}
