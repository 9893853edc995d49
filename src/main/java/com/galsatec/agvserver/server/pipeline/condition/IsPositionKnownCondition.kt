/*
 * Predefined condition true when StateModel can resolve a position from the scene model and the
 * robot state.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.model.StateModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 用于流程执行前确认 AGV 已有可识别的当前位置。
 */
object IsPositionKnownCondition: IPredefinedCondition {
    override fun name(): String = "定位:已锁定点位"

    override fun code(): String = "is-position-known"

    /**
     * This check does not consult isStateUpToDate, so any non-null position gives true.
     */
    override fun eval(robot: SmartAgv2403): Boolean {
        val sm = robot.scenemodel()
        val rs = robot.robotstate()
        val pos = StateModel.of(sm, rs).position
        return pos != null
    }
}
