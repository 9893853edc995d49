/*
 * Turns a commanded node path into "from-to" edge IDs and compares them, in order, with the
 * edgeStates reported in an uplink JSON sorted by sequenceId. It also tells whether the uplink
 * still shows driving or any queued edges or nodes.
 */
package com.galsatec.agvserver.server.vda5050

import com.google.gson.JsonObject

/**
 * VDA5050 指令边路径与底盘 uplink [edgeStates] 的路径比对。
 */
object Vda5050MoveEdgePath {

    /** 指令节点路径 → 边路径（相邻节点间 `fromId-toId`）。 */
    fun edgeIdsFromNodeIds(nodeIds: List<String>): List<String> {
        if (nodeIds.size < 2) return emptyList()
        // Each adjacent pair becomes one edge, so ["A", " B", "C"] gives ["A-B", "B-C"].
        return (0 until nodeIds.size - 1).map { i ->
            "${nodeIds[i].trim()}-${nodeIds[i + 1].trim()}"
        }
    }

    /** 底盘 uplink 的 [edgeStates] → edgeId 列表（按 sequenceId，缺省时按数组下标推算）。 */
    fun edgeIdsFromUplink(json: JsonObject): List<String> {
        val arr = json.getAsJsonArray("edgeStates") ?: return emptyList()
        val pairs = mutableListOf<Pair<Long, String>>()
        for (i in 0 until arr.size()) {
            val o = arr[i]?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val edgeId = o.get("edgeId")?.asString?.trim().orEmpty()
            if (edgeId.isEmpty()) continue
            // A missing sequenceId falls back to 2i+1, so array indices 0 and 1 get 1 and 3.
            val seq = o.get("sequenceId")?.asLong ?: (i.toLong() * 2 + 1)
            pairs.add(seq to edgeId)
        }
        // The sort is stable, so equal sequenceIds keep their array order.
        return pairs.sortedBy { it.first }.map { it.second }
    }

    /**
     * Matching is order-sensitive but case-insensitive: ["a-b"] equals ["A-B"].
     */
    fun edgeIdsEqual(a: List<String>, b: List<String>): Boolean =
        a.size == b.size && a.indices.all { a[it].equals(b[it], ignoreCase = true) }

    fun matchesUplinkMovePath(json: JsonObject, newEdgeIds: List<String>): Boolean {
        // An empty commanded path never matches, even an uplink with no edges.
        if (newEdgeIds.isEmpty()) return false
        return edgeIdsEqual(newEdgeIds, edgeIdsFromUplink(json))
    }

    /** uplink 仍在行驶或仍存在边/节点队列。 */
    fun uplinkMoveQueueStillActive(json: JsonObject): Boolean {
        if (json.get("driving")?.asBoolean == true) return true
        if ((json.getAsJsonArray("edgeStates")?.size() ?: 0) > 0) return true
        if ((json.getAsJsonArray("nodeStates")?.size() ?: 0) > 0) return true
        return false
    }
}
