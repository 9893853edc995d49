/*
 * Supplies node ids from landmark names and the vehicle heading for building orders.
 */
package com.galsatec.agvserver.server.vda5050.zhiqian

import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.rcs.model.PointModel

/** 地标 nodeId 与车体朝向（供 order 等组包）。 */
object ZhiqianPathSupport {
    fun nodeIdForPointOrNull(p: PointModel): String? {
        // Null or whitespace-only names become null, so callers can fall back to other ids.
        val n = p.pointname?.trim().orEmpty()
        return n.takeIf { it.isNotEmpty() }
    }

    /** 车体朝向（弧度）：优先 vdaAgvThetaRad，否则由 chasOrientation（度）换算。 */
    fun thetaRadFromState(state: RobotState?): Double =
        state?.vdaAgvThetaRad ?: Math.toRadians(state?.chasOrientation ?: 0.0)
}
