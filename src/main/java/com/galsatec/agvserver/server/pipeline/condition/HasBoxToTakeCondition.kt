/*
 * Predefined condition that holds when Common.getTakableBoxList returns at least one box for the
 * robot.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object HasBoxToTakeCondition : IPredefinedCondition {
    override fun code() = "has-box-to-take"
    override fun name() = "运单:有未取料箱"
    override fun eval(robot: SmartAgv2403): Boolean {
        return Common.getTakableBoxList(robot).isNotEmpty()
    }
}
