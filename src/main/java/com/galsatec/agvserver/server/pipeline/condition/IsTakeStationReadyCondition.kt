/*
 * Predefined condition true when the station at the taking target's source cell passes
 * StationIoReadyEvaluator.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object IsTakeStationReadyCondition: IPredefinedCondition {
    override fun name(): String = "就绪:取货站点可作业"

    override fun code(): String = "is-take-station-ready"

    override fun eval(robot: SmartAgv2403): Boolean {
        // 没有取货目标时视为就绪
        val tt = Common.getTakingTarget(robot) ?: return true
        // Readiness is looked up by the aliasname of the source cell.
        return StationIoReadyEvaluator.ready(robot, tt.srcCell.aliasname)
    }
}
