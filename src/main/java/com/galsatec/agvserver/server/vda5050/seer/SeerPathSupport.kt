/*
 * Turns a route of map points into the node and edge JSON arrays of a VDA 5050 style order, plus
 * helpers that supply the pieces this needs. A caller first gets node ids from nodeIdsForPath, the
 * start theta from thetaRadFromState and the travel direction from inferBackwardTravel, then
 * passes them to nodesAndEdgesFromPath. That method sets each node's theta with
 * endNodeChassisThetaRad and each edge's speed with edgeMaxSpeedMps. The object holds no state, so
 * calls do not depend on each other.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.math.abs

object SeerPathSupport {

    /** 边 orientation：正向行驶 */
    const val EDGE_ORIENTATION_FORWARD = 0.0

    /** 边 orientation：倒行 */
    const val EDGE_ORIENTATION_BACKWARD = Math.PI

    /**
     * 路径点按顺序转为 nodeId（pointname 去空白）；名称为空或重复时返回 null。
     */
    fun nodeIdsForPath(points: List<PointModel>): List<String>? {
        // Any reject reason gives null, so the non-null assertion below only runs once every name
        // is known to be non-blank.
        nodeIdsRejectReason(points)?.let { return null }
        return points.map { it.pointname!!.trim() }
    }

    /**
     * Returns the first problem in point order, or null if the list is valid, and an empty list is
     * valid. Names are compared after trimming, so "A " and "A" count as duplicates.
     */
    fun nodeIdsRejectReason(points: List<PointModel>): String? {
        val seen = LinkedHashSet<String>()
        for (p in points) {
            val name = p.pointname?.trim().orEmpty()
            if (name.isEmpty()) return "路径上存在 pointname 为空的地图点（请检查 map_point / map_location）"
            if (!seen.add(name)) return "路径上 pointname 重复：$name（同一条路径不允许两个同名站点，请修改地图）"
        }
        return null
    }

    /** 名称去空白后非空即作为 nodeId，否则返回 null。 */
    fun nodeIdForPointOrNull(p: PointModel): String? {
        // A missing name and a name of only whitespace both give null.
        val name = p.pointname ?: return null
        val trimmed = name.trim()
        return trimmed.takeIf { it.isNotEmpty() }
    }

    /**
     * Returns the first leaving path that reaches end's pointId and is not curved. If the only
     * link between the points is curved, the result is null.
     */
    fun directedPathOrNull(start: PointModel, end: PointModel): PathModel? =
        start.leavingPathList.find {
            it.dst.pointId == end.pointId && !it.curved()
        }

    /**
     * Falls back in order: non-blank mapId, then non-blank zoneSetId, then sceneId as decimal
     * text. For example, mapId "  ", zoneSetId null and sceneId 7 give "7".
     */
    fun mapIdFromState(mapId: String?, zoneSetId: String?, sceneId: Long): String =
        mapId?.takeIf { it.isNotBlank() }
            ?: zoneSetId?.takeIf { it.isNotBlank() }
            ?: sceneId.toString()

    /** 任务起点底盘 theta（rad） */
    fun thetaRadFromState(state: RobotState?): Double =
        state?.vdaAgvThetaRad?.toDouble()
            ?: Math.toRadians(state?.chasOrientation ?: 0.0)

    /** 用导航点坐标推断是否倒行 */
    fun inferBackwardTravel(robot: SmartAgv2403, startPoint: PointModel, endPoint: PointModel): Boolean {
        // Without a scene model, forward travel is assumed.
        val scene = robot.scenemodel() ?: return false
        val maxMiss = scene.info.maxAngleMiss
        val p2pAngle = PointHelper.getP2PAngle(startPoint.x, startPoint.y, endPoint.x, endPoint.y)
        val chasOrientation = PointHelper.normalize_degree_0to360(robot.chasangle())
        val subAngleAbs = abs(PointHelper.getInterAngle(p2pAngle, chasOrientation))
        // Counts as backward when the angle between the travel direction and the chassis heading
        // is within maxAngleMiss of 180 degrees. For example, maxMiss 10 and a difference of 175
        // give 175 >= 170, so true.
        return subAngleAbs >= 180.0 - maxMiss
    }

    /**
     * 计算某一 node 的底盘 theta（rad），由上一段路径朝向推算。
     * backwardTravel=true 表示倒行：底盘朝向 = 行驶方向 + 180°。
     */
    fun endNodeChassisThetaRad(start: PointModel, end: PointModel, backwardTravel: Boolean): Double {
        val p2pAngle = PointHelper.getP2PAngle(start.x, start.y, end.x, end.y)
        val chassisAngle = if (backwardTravel)
            // Flips the heading and keeps it in -180..180, so a travel direction of 90 degrees
            // gives a chassis angle of -90 degrees.
            PointHelper.normalize_degree_m180to180(p2pAngle + 180.0)
        else
            p2pAngle
        // PointHelper angles are in degrees, and the order carries radians.
        return Math.toRadians(chassisAngle)
    }

    /**
     * 段限速与指令限速（均需 > 0 才有效）取较小者；都无效时用默认速度。
     */
    fun edgeMaxSpeedMps(
        speedCapMps: Double,
        segment: PathModel?,
        edgeDefaultSpeedMps: Double,
    ): Double {
        // A missing or non-positive segment limit counts as no limit, and so does a non-positive
        // command limit.
        val segCap = segment?.maxSpeedMPS?.takeIf { it > 0.0 }
        val cmdCap = speedCapMps.takeIf { it > 0.0 }
        // Segment 1.2 and command 0.8 give 0.8. If both are 0, the default is used.
        return when {
            segCap != null && cmdCap != null -> minOf(segCap, cmdCap)
            segCap != null -> segCap
            cmdCap != null -> cmdCap
            else -> edgeDefaultSpeedMps
        }
    }

    /** @param nodeIds 须与 [path] 中 [PathListModel.pointList] 一一对应。 */
    fun nodesAndEdgesFromPath(
        path: PathListModel,
        speedCapMps: Double,
        nodeIds: List<String>,
        edgeDefaultSpeedMps: Double,
        mapId: String,
        startThetaRad: Double,
        backwardTravel: Boolean,
    ): Pair<JsonArray, JsonArray> {
        val pts = path.pointList
        // A size mismatch throws IllegalArgumentException before any JSON is built.
        require(pts.size == nodeIds.size) { "nodeIds.size 与 path.pointList 不一致" }
        // All edges of the order share one orientation, so a route cannot mix forward and backward
        // legs.
        val edgeOrientation = if (backwardTravel) EDGE_ORIENTATION_BACKWARD else EDGE_ORIENTATION_FORWARD
        val nodes = JsonArray()
        // The first node keeps the robot's current theta. Each later node takes the heading of the
        // segment that arrives at it.
        pts.forEachIndexed { index, p ->
            val theta = if (index == 0) startThetaRad
                        else endNodeChassisThetaRad(pts[index - 1], p, backwardTravel)
            nodes.add(JsonObject().apply {
                addProperty("nodeId", nodeIds[index])
                // Nodes get even sequence ids 0, 2, 4… and edges get odd ids 1, 3…, so they
                // interleave along the route.
                addProperty("sequenceId", index * 2)
                addProperty("released", true)
                add("nodePosition", nodePositionJson(p, mapId, theta))
                add("actions", JsonArray())
                addProperty("nodeDescription", "")
            })
        }
        val edges = JsonArray()
        val segs = path.pathList
        // A route of one point, or of none, produces no edges.
        for (i in 0 until pts.size - 1) {
            // Segments are matched by index. A missing segment is null, so the speed then comes
            // from the command limit or the default.
            val segment = segs.getOrNull(i)
            val maxM = edgeMaxSpeedMps(speedCapMps, segment, edgeDefaultSpeedMps)
            edges.add(JsonObject().apply {
                // Joins neighbouring node ids, for example "A-B".
                addProperty("edgeId", "${nodeIds[i]}-${nodeIds[i + 1]}")
                addProperty("sequenceId", i * 2 + 1)
                addProperty("edgeDescription", "")
                addProperty("released", true)
                addProperty("startNodeId", nodeIds[i])
                addProperty("endNodeId", nodeIds[i + 1])
                addProperty("maxSpeed", maxM)
                addProperty("orientation", edgeOrientation)
                addProperty("rotationAllowed", false)
                add("actions", JsonArray())
            })
        }
        return Pair(nodes, edges)
    }

    /**
     * mapDescription repeats mapId.
     */
    private fun nodePositionJson(p: PointModel, mapId: String, theta: Double): JsonObject =
        JsonObject().apply {
            addProperty("x", p.x)
            addProperty("y", p.y)
            addProperty("theta", theta)
            addProperty("mapId", mapId)
            addProperty("mapDescription", mapId)
        }

}
