/*
 * Decides whether a new move to (dstX, dstY) for a Huaray robot is a resend of the leg the robot
 * is already driving. It reads the robot's last reported state, plans the path, turns the planned
 * node ids into edge ids and compares them with the uplink move path. Any failed check returns
 * null, so the move is sent as usual.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.vda5050.VDAStateService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.Vda5050MoveEdgePath

/**
 * 与 uplink 状态上的 order / edge 执行态配合，用于重复 move 跳过与恢复时去重。
 */
object HuarayUplinkOrderResumeSupport {

    /**
     * 若车端当前 order 仍在执行，且 uplink 上的 movePath 与本次规划完全一致（同一 leg 重发），
     * 返回跳过原因字符串；否则返回 null。
     */
    fun redundantMoveSkipReasonOrNull(
        robotId: Long,
        dstX: Double,
        dstY: Double,
        backwardTravel: Boolean? = null,
    ): String? {
        if (!Vda5050Env.isHuarayVendorRobot(robotId)) return null
        val state = VDAStateService.getLastStateJson(robotId) ?: return null
        // While a pause phase is active, no skip reason is given, so the move is never suppressed.
        if (HuarayActionCompletion.isHuarayPausePhaseActiveForRcs(state)) return null
        // A missing, JSON-null or blank orderId becomes an empty string, which counts as no
        // running order.
        val uplinkOid = state.get("orderId")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
        if (uplinkOid.isEmpty()) return null
        val agv = RobotLsmService.get(robotId) as? SmartAgv2403 ?: return null
        val plan = HuaraySegmentMovePlanner.resolvePathMoveOrNull(agv, dstX, dstY, backwardTravel) ?: return null
        val newEdges = Vda5050MoveEdgePath.edgeIdsFromNodeIds(plan.nodeIds)
        // A plan that yields no edges cannot be matched against the uplink path, so it is never
        // treated as a repeat.
        if (newEdges.isEmpty()) return null
        if (!HuarayMoveRemainingPath.uplinkMoveOrderStillActive(state)) return null
        if (!HuarayMoveRemainingPath.matchesUplinkMovePath(state, newEdges)) return null
        return "车端仍执行 ${uplinkOid}，edge 路径 ${newEdges.joinToString("→")} 与新 move 一致，跳过重复 order"
    }
}
