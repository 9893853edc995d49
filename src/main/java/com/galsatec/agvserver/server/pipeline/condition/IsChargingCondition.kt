/*
 * Predefined condition true when fresh robot state reports charging.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object IsChargingCondition: IPredefinedCondition {
    override fun name(): String = "车体:充电中"

    override fun code(): String = "is-charging"

    override fun eval(robot: SmartAgv2403): Boolean {
        // Stale state gives false, and a null charging flag also gives false through the == true
        // check.
        if (!robot.isStateUpToDate()) return false
        return robot.robotstate().charging() == true
    }
}
