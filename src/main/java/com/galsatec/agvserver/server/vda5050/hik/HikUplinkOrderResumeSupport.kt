/*
 * Decides whether a new uplink move to (dstX, dstY) would repeat the move order a Hik robot is
 * still executing, returning a readable skip reason, or null when the order should be sent. It
 * reads the robot's last reported VDA state, plans the path with HikSegmentMovePlanner, turns the
 * planned node ids into edge ids and compares them with the active uplink order through
 * HikMoveRemainingPath. Any failed check returns null.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.vda5050.VDAStateService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.Vda5050MoveEdgePath
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * 上位再发 move 指令时，若与车端正在执行的 move path 一致，返回跳过下发新 order 的原因。
 */
object HikUplinkOrderResumeSupport {
    fun redundantMoveSkipReasonOrNull(
        robotId: Long,
        dstX: Double,
        dstY: Double,
        backwardTravel: Boolean? = null,
    ): String? {
        if (!Vda5050Env.isHikVendorRobot(robotId)) return null
        val lastJson = VDAStateService.getLastStateJson(robotId) ?: return null
        // During the Hik pause phase nothing counts as redundant, so the new order is sent.
        if (HikActionCompletion.isHikPausePhaseActiveForRcs(lastJson)) return null

        val uplinkOrderId = lastJson.get("orderId")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
        if (uplinkOrderId.isEmpty()) return null

        val agv = RobotLsmService.get(robotId) as? SmartAgv2403 ?: return null
        val plan = HikSegmentMovePlanner.resolvePathMoveOrNull(
            robot = agv,
            dstX = dstX,
            dstY = dstY,
            backwardTravel = backwardTravel,
        ) ?: return null
        val newEdgeIds = Vda5050MoveEdgePath.edgeIdsFromNodeIds(plan.nodeIds)
        if (newEdgeIds.isEmpty()) return null

        if (!HikMoveRemainingPath.uplinkMoveOrderStillActive(lastJson)) return null
        if (!HikMoveRemainingPath.matchesUplinkMovePath(lastJson, newEdgeIds)) return null

        return "车端仍执行 $uplinkOrderId，edge 路径 ${newEdgeIds.joinToString("→")} 与新 move 一致，跳过重复 order"
    }
}
