/*
 * Predefined condition true when fresh robot state reports the chassis idle.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object IsChasIdleCondition: IPredefinedCondition {
    override fun name(): String = "底盘:空闲"

    override fun code(): String = "is-chas-idle"

    override fun eval(robot: SmartAgv2403): Boolean {
        // Stale state or a null chasidle flag both give false.
        if (!robot.isStateUpToDate()) return false
        return robot.robotstate().chasidle() == true
    }
}
