/*
 * Delegates to Vda5050MoveEdgePath: it checks new order edge ids against the uplink-reported move
 * path and reports whether the uplink move queue is still active.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.vda5050.Vda5050MoveEdgePath
import com.google.gson.JsonObject

/** 华睿 **order** 相对当前 **uplink** 上报路径的判定（实现见 [Vda5050MoveEdgePath]）。 */
object HuarayMoveRemainingPath {

    fun matchesUplinkMovePath(json: JsonObject, newEdgeIds: List<String>): Boolean =
        Vda5050MoveEdgePath.matchesUplinkMovePath(json, newEdgeIds)

    fun uplinkMoveOrderStillActive(json: JsonObject): Boolean =
        Vda5050MoveEdgePath.uplinkMoveQueueStillActive(json)
}
