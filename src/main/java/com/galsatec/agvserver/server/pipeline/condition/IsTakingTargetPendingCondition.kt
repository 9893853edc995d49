/*
 * Predefined condition true when the taking target's box is still among the takable boxes.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object IsTakingTargetPendingCondition: IPredefinedCondition {
    override fun name(): String = "目标:取货待取"

    override fun code(): String = "is-taking-target-pending"

    override fun eval(robot: SmartAgv2403): Boolean {
        val tt = Common.getTakingTarget(robot) ?: return false
        val itemid = tt.box.itemid
        // Boxes are matched on itemid, and an empty takable list gives false.
        return Common.getTakableBoxList(robot).any { it.itemid == itemid }
    }
}
