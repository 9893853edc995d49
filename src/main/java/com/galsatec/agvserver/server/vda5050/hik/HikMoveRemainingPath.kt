package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.vda5050.Vda5050MoveEdgePath
import com.google.gson.JsonObject

/**
 * 上行 JSON 的 Move 路径判定，委托 [Vda5050MoveEdgePath]。
 */
internal object HikMoveRemainingPath {

    /** 上行 JSON 中车上路径是否与新下发的 [newEdgeIds] 对齐。 */
    fun matchesUplinkMovePath(json: JsonObject, newEdgeIds: List<String>): Boolean =
        Vda5050MoveEdgePath.matchesUplinkMovePath(json, newEdgeIds)

    /** 上行 JSON 中的 Move 任务是否仍在执行。 */
    fun uplinkMoveOrderStillActive(json: JsonObject): Boolean =
        Vda5050MoveEdgePath.uplinkMoveQueueStillActive(json)
}
