/*
 * Decides whether a new move for a Seer robot would repeat the order the vehicle is still
 * executing. redundantMoveSkipReasonOrNull returns a reason string only when every check passes:
 * Seer robot, state present, no pause phase, non-empty uplink orderId, an LSM of type
 * SmartAgv2403, a planned path with edges, and an uplink move order that is still active with a
 * matching path. If any check fails it returns null.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.vda5050.VDAStateService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.Vda5050MoveEdgePath

/**
 * 车端上行 **order** 与新 **move** 路径一致时，给出跳过重复下发的原因。
 *
 * `getState` 处于 Seer 暂停相时返回 `null`，不视为重复下发。
 */
internal object SeerUplinkOrderResumeSupport {

    fun redundantMoveSkipReasonOrNull(
        robotId: Long,
        dstX: Double,
        dstY: Double,
        backwardTravel: Boolean? = null,
    ): String? {
        if (!Vda5050Env.isSeerVendorRobot(robotId)) return null
        val state = VDAStateService.getLastStateJson(robotId) ?: return null
        if (SeerActionCompletion.isSeerPausePhaseActiveForRcs(state)) return null
        // A JSON null or blank orderId is treated as having no uplink order.
        val uplinkOid = state.get("orderId")?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
        if (uplinkOid.isEmpty()) return null
        val lsm = RobotLsmService.get(robotId) as? SmartAgv2403 ?: return null
        val plan = SeerSegmentMovePlanner.resolvePathMoveOrNull(lsm, dstX, dstY, backwardTravel) ?: return null
        // The planned node ids are turned into edge ids, because the uplink path comparison works
        // on edges.
        val newEdgeIds = Vda5050MoveEdgePath.edgeIdsFromNodeIds(plan.nodeIds)
        if (newEdgeIds.isEmpty()) return null
        if (!SeerMoveRemainingPath.uplinkMoveOrderStillActive(state)) return null
        if (!SeerMoveRemainingPath.matchesUplinkMovePath(state, newEdgeIds)) return null
        return "车端仍执行 $uplinkOid，edge 路径 ${newEdgeIds.joinToString("→")} 与新 move 一致，跳过重复 order"
    }
}
