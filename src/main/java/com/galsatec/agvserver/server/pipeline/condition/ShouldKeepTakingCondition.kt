/*
 * Combined condition that holds only when there is a box to take, the lift slot is empty and an
 * empty layer remains.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object ShouldKeepTakingCondition : IPredefinedCondition {
    override fun name() = "流程:仍可继续取货"
    override fun code() = "should-keep-taking"
    override fun eval(robot: SmartAgv2403): Boolean =
        HasBoxToTakeCondition.eval(robot) && IsLiftSlotEmptyCondition.eval(robot) && HasEmptyLayerCondition.eval(robot)
}
