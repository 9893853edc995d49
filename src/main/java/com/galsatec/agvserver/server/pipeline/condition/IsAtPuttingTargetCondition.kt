/*
 * Predefined condition true when the robot stands on the destination point of its current putting
 * target.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.StateModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object IsAtPuttingTargetCondition: IPredefinedCondition {
    override fun name(): String = "定位:位于放货目标点位"

    override fun code(): String = "is-at-putting-target"

    override fun eval(robot: SmartAgv2403): Boolean {
        // A missing putting target or an unresolved position both give false rather than an error.
        val pt = Common.getPuttingTarget(robot) ?: return false
        val pos = StateModel
            .of(robot.scenemodel(), robot.robotstate()).position ?: return false
        // Only point ids are compared, so a target point id of 12 and a position point id of 12
        // give true.
        return pt.dstPoint.pointId == pos.pointId
    }
}
