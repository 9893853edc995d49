/*
 * Predefined condition true when the robot stands on the source point of its current taking
 * target.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.StateModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object IsAtTakingTargetCondition: IPredefinedCondition {
    override fun name(): String = "定位:位于取货目标点位"

    override fun code(): String = "is-at-taking-target"

    override fun eval(robot: SmartAgv2403): Boolean {
        // A missing taking target or an unresolved position both give false, so arrival is
        // reported only when both exist.
        val tt = Common.getTakingTarget(robot) ?: return false
        val pos = StateModel
            .of(robot.scenemodel(), robot.robotstate()).position ?: return false
        // Only point ids are compared, so a source point id of 7 and a position point id of 7 give
        // true.
        return tt.srcPoint.pointId == pos.pointId
    }
}
