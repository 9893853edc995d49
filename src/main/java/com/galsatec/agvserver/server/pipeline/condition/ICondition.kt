/*
 * Contract for conditions: a kind tag and a boolean check per robot.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

interface ICondition {
    fun tag(): ConditionTag
    fun eval(robot: SmartAgv2403): Boolean
}
