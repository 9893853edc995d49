/*
 * Predefined condition true when the putting target's box is still among the puttable boxes.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object IsPuttingTargetPendingCondition: IPredefinedCondition {
    override fun name(): String = "目标:放货待放"

    override fun code(): String = "is-putting-target-pending"

    override fun eval(robot: SmartAgv2403): Boolean {
        val pt = Common.getPuttingTarget(robot) ?: return false
        val itemid = pt.box.itemid
        // Boxes are matched on itemid, and an empty puttable list gives false.
        return Common.getPuttableBoxList(robot).any { it.itemid == itemid }
    }
}
