/*
 * Pure helpers that check and convert a map path into VDA5050 nodeIds, pick a per-edge speed
 * limit, read the vehicle heading, find a straight directed segment between two points and work
 * out the chassis angle at an edge's end node. No state is held, so callers may use them in any
 * order.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel

/**
 * 路径拆解 / 边速度 / 航向 / 正向路段判定等纯函数。
 */
internal object HikPathSupport {

    /** 边上 `orientation` 弧度：与地图 [PathModel] 方向一致。 */
    internal const val EDGE_ORIENTATION_FORWARD = 0.0

    /** 与正向边朝向相反。 */
    internal const val EDGE_ORIENTATION_BACKWARD = Math.PI

    /** 路径点名转为 VDA5050 nodeId 列表；点名为空或重复时返回 null。 */
    fun nodeIdsForPath(points: List<PointModel>): List<String>? {
        // Both functions apply the same reject rules, so whenever this returns, every pointname is
        // non-null and non-blank and the `!!` below cannot throw.
        nodeIdsRejectReason(points)?.let { return null }
        return points.map { it.pointname!!.trim() }
    }

    /** 路径若无法拆成边，返回中文说明（与 VDA5050 唯一 nodeId 约定一致）；否则 null。 */
    fun nodeIdsRejectReason(points: List<PointModel>): String? {
        // Names are compared after trimming, so "A" and "A " count as duplicates. The first bad
        // point found decides the message.
        val seen = LinkedHashSet<String>()
        for (p in points) {
            val base = p.pointname?.trim()?.takeIf { it.isNotEmpty() }
                ?: return "路径上存在 pointname 为空的地图点（请检查 map_point / map_location）"
            if (!seen.add(base)) {
                return "路径上 pointname 重复：$base（同一条路径不允许两个同名站点，请修改地图）"
            }
        }
        return null
    }

    /**
     * Returns the trimmed name, or null when it is missing or blank. Unlike nodeIdsForPath, it
     * does no duplicate check.
     */
    fun nodeIdForPointOrNull(p: PointModel): String? {
        val raw = p.pointname ?: return null
        val trimmed = raw.trim()
        return trimmed.ifEmpty { null }
    }

    /**
     * 单条边最大速度（m/s）取值：
     * 地图边上的 maxSpeedMPS 与命令限幅都有值则取较小值；
     * 若只有一侧有效则用该侧；都缺失则用 [edgeDefaultSpeedMps]。
     */
    fun edgeMaxSpeedMps(
        speedCapMps: Double,
        segment: PathModel?,
        edgeDefaultSpeedMps: Double,
    ): Double {
        // A value of zero or below counts as absent on both sides. For example, segment 1.5 and
        // cap 0.8 gives 0.8; segment null and cap 0.0 gives edgeDefaultSpeedMps.
        val segmentMps = segment?.maxSpeedMPS?.takeIf { it > 0.0 }
        val cmdCap = speedCapMps.takeIf { it > 0.0 }
        return when {
            segmentMps != null && cmdCap != null -> minOf(segmentMps, cmdCap)
            segmentMps != null -> segmentMps
            cmdCap != null -> cmdCap
            else -> edgeDefaultSpeedMps
        }
    }

    /**
     * Prefers the VDA heading already in radians. Otherwise it converts chasOrientation from
     * degrees. A null state yields 0.0.
     */
    fun thetaRadFromState(state: RobotState?): Double =
        state?.vdaAgvThetaRad ?: Math.toRadians(state?.chasOrientation ?: 0.0)

    fun directedPathOrNull(start: PointModel, end: PointModel): PathModel? {
        // Curved paths are skipped, so the result is null when the only link to end is curved.
        return start.leavingPathList.firstOrNull { it.dst.pointId == end.pointId && !it.curved() }
    }

    fun endNodeChassisThetaRad(start: PointModel, end: PointModel, backwardTravel: Boolean): Double {
        val travelDeg = PointHelper.getP2PAngle(start.x, start.y, end.x, end.y)
        // For backward travel the chassis faces opposite the direction of motion. For example, a
        // travel angle of 30° becomes 210° before PointHelper normalizes it.
        val chassisDeg =
            if (backwardTravel) PointHelper.normalize_degree_m180to180(travelDeg + 180.0) else travelDeg
        return Math.toRadians(chassisDeg)
    }
}
