/*
 * Predefined condition true when fresh robot state reports the lift mechanism idle.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object IsLiftIdleCondition: IPredefinedCondition {
    override fun name(): String = "抱叉:机构空闲"

    override fun code(): String = "is-lift-idle"

    override fun eval(robot: SmartAgv2403): Boolean {
        // Stale state or a null liftidle flag both give false.
        if (!robot.isStateUpToDate()) return false
        return robot.robotstate().liftidle() == true
    }
}
