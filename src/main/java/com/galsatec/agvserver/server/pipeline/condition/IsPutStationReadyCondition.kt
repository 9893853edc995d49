/*
 * Predefined condition true when the station at the putting target's destination cell passes
 * StationIoReadyEvaluator.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object IsPutStationReadyCondition: IPredefinedCondition {
    override fun name(): String = "就绪:放货站点可作业"

    override fun code(): String = "is-put-station-ready"

    override fun eval(robot: SmartAgv2403): Boolean {
        // 没有放货目标时视为就绪
        val pt = Common.getPuttingTarget(robot) ?: return true
        // Readiness is looked up by the aliasname of the destination cell.
        return StationIoReadyEvaluator.ready(robot, pt.dstCell.aliasname)
    }
}
