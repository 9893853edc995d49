/*
 * Predefined condition true when the lift holds the putting target's box.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object IsPuttingTargetOnLiftCondition: IPredefinedCondition {
    override fun name(): String = "目标:放货已在抱叉"

    override fun code(): String = "is-putting-target-on-lift"

    override fun eval(robot: SmartAgv2403): Boolean {
        // A missing target, a null target boxcode or a null lift code each give false before the
        // codes are compared.
        val pt = Common.getPuttingTarget(robot) ?: return false
        val boxcode = pt.box.boxcode ?: return false
        val onLift = Common.getLiftBoxCode(robot) ?: return false
        // The comparison ignores case, so lift code ab12 matches target boxcode AB12.
        return onLift.equals(boxcode, ignoreCase = true)
    }
}
