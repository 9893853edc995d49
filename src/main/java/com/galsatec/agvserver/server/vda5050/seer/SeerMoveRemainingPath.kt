/*
 * Thin wrappers that pass an uplink state JSON to Vda5050MoveEdgePath, to check whether its move
 * path matches the given new edge IDs and whether its move queue is still active.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.vda5050.Vda5050MoveEdgePath
import com.google.gson.JsonObject

/**
 * 希尔 move 剩余边判定 / uplink order 与当前轮 move queue 比对。
 * 具体实现见 [com.galsatec.agvserver.server.vda5050.Vda5050MoveEdgePath]。
 */
object SeerMoveRemainingPath {

    fun matchesUplinkMovePath(json: JsonObject, newEdgeIds: List<String>): Boolean {
        return Vda5050MoveEdgePath.matchesUplinkMovePath(json, newEdgeIds)
    }

    fun uplinkMoveOrderStillActive(json: JsonObject): Boolean {
        return Vda5050MoveEdgePath.uplinkMoveQueueStillActive(json)
    }
}
