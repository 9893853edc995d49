/*
 * Predefined condition true when the box code read from the lift is blank.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object IsLiftSlotEmptyCondition: IPredefinedCondition {
    override fun name(): String = "抱叉:无货"

    override fun code(): String = "is-lift-slot-empty"

    override fun eval(robot: SmartAgv2403): Boolean {
        // A null code gives false, while an empty or whitespace-only code gives true.
        val code = Common.getLiftBoxCode(robot) ?: return false
        return code.isBlank()
    }
}
