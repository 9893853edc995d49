/*
 * Cuts the robot's shortest path to a target point down to the part from the straight segment it
 * is on now to the target, and packs it as a PathMovePlan of points, straight segments, node ids
 * and a backward-travel flag. resolvePathMoveOrNull drives the flow: it reads scene model,
 * position and state, finds the full path, locates the current segment with
 * isPointOnStraightSegment, slices the points, rebuilds straight segments, then infers direction
 * and merges a collinear route into one segment. A missing input, a curved link or any step that
 * cannot be resolved yields null rather than a partial plan.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * 以当前车位为起点，将「车位 -> 目标点」的完整路径裁成 **从当前 segment 起点** 到 **任务终点点位** 的一段，
 * 转为 [PathMovePlan]。
 *
 * 只保留车位之后、目标点之前的子路径，不包含已通过的段。
 */
internal object HuaraySegmentMovePlanner {

    /**
     * As built here, points and nodeIds run in travel order and segments[i] joins points[i] to
     * points[i+1].
     */
    data class PathMovePlan(
        val points: List<PointModel>,
        val segments: List<PathModel>,
        val nodeIds: List<String>,
        val backwardTravel: Boolean,
    ) {
        val endNodeId: String get() = nodeIds.last()
    }

    /**
     * 多节点路径收敛为「两端点 + 单段」；
     * 单段速度取各段正速度的最小值，无则取首段速度，再无则 1.0。
     */
    fun collapseMultiNodeStraightToEndpoints(plan: PathMovePlan): PathMovePlan {
        // Zero, one or two points are already the shortest form, so the plan is returned
        // unchanged.
        if (plan.points.size <= 2) return plan
        val start = plan.points.first()
        val end = plan.points.last()
        val startId = plan.nodeIds.first()
        val endId = plan.nodeIds.last()
        // Example: speeds 0.8, 0.0 and 1.2 give 0.8; if none is positive the first segment's own
        // speed is kept, and with no segments at all 1.0 is used.
        val speed = plan.segments.map { it.maxSpeedMPS }.filter { it > 0.0 }.minOrNull()
            ?: plan.segments.firstOrNull()?.maxSpeedMPS ?: 1.0
        val merged = PathModel(start, end, speed)
        // A route with a turn keeps its original segments.
        if (plan.points.any { !isPointOnStraightSegment(it.x, it.y, merged, 0.05) }) return plan
        return PathMovePlan(
            points = listOf(start, end),
            segments = listOf(merged),
            nodeIds = listOf(startId, endId),
            backwardTravel = plan.backwardTravel,
        )
    }

    /**
     * @param dstX/dstY 目标点坐标。
     * @param backwardTravel 若 null，用车头朝向与首段轨迹夹角推断是否「倒车」走子路。
     */
    fun resolvePathMoveOrNull(
        robot: SmartAgv2403,
        dstX: Double,
        dstY: Double,
        backwardTravel: Boolean? = null,
    ): PathMovePlan? {
        val sm = robot.scenemodel() ?: return null
        val currentPos = robot.pos() ?: return null
        val targetPoint = sm.pointOf(dstX, dstY) ?: return null
        val rs = robot.robotstate ?: return null
        val rx = rs.posX
        val ry = rs.posY
        // Position tolerance is the scene's maxXyMiss but never below 0.05, so a zero or negative
        // setting still lets the robot match a segment.
        val tolPos = sm.info.maxXyMiss.coerceAtLeast(0.05)

        // The full path starts from the robot's current point, with the chassis angle rounded to
        // whole degrees; the remaining arguments are passed as fixed values.
        val fullPath = sm.findShortestPath(
            currentPos,
            targetPoint,
            robot.chasangle().roundToInt(),
            0,
            emptySet(),
            false,
        ) ?: return null
        if (fullPath.isEmpty()) return null
        val pathPoints = fullPath.pointList
        if (pathPoints.size < 2) return null

        // The slice starts at the first straight segment the measured position lies on, so
        // segments already passed are dropped.
        val startSegIdx = findCurrentSegmentIndex(
            plannedPath = fullPath,
            currentPos = currentPos,
            rx = rx,
            ry = ry,
            tolPos = tolPos,
        ) ?: return null

        val dstIdx = pathPoints.indexOfFirst { it.pointId == targetPoint.pointId }
        if (dstIdx < 0) return null

        // Example: robot on segment 2 and target at point 5 gives points 2 through 5, which is
        // four points and three segments.
        val subPoints = slicePathPoints(pathPoints, startSegIdx, dstIdx) ?: return null
        if (subPoints.size < 2) return null
        val subSegments = buildSegmentSlice(fullPath, subPoints) ?: return null
        val nodeIds = HuarayPathSupport.nodeIdsForPath(subPoints) ?: return null

        // An explicit flag from the caller wins; otherwise direction comes from the first
        // sub-segment compared with the chassis heading.
        val backward = backwardTravel
            ?: inferBackwardTravel(robot, subPoints[0], subPoints[1])

        return collapseMultiNodeStraightToEndpoints(
            PathMovePlan(
                points = subPoints,
                segments = subSegments,
                nodeIds = nodeIds,
                backwardTravel = backward,
            ),
        )
    }

    /**
     * Segment i is taken to run from point i to point i+1, so startSegIdx is also that segment's
     * start point. When the target is that start point itself, the result is the segment's end
     * followed by its start, for example indices 3 and 3 give [p4, p3], a move back along the
     * segment; a target behind the robot gives null.
     */
    private fun slicePathPoints(
        pathPoints: List<PointModel>,
        startSegIdx: Int,
        dstIdx: Int,
    ): List<PointModel>? {
        return when {
            dstIdx > startSegIdx -> pathPoints.subList(startSegIdx, dstIdx + 1)
            dstIdx == startSegIdx + 1 -> pathPoints.subList(startSegIdx, dstIdx + 1)
            dstIdx == startSegIdx -> {
                if (startSegIdx + 1 >= pathPoints.size) null
                else listOf(pathPoints[startSegIdx + 1], pathPoints[startSegIdx])
            }
            else -> null
        }
    }

    /**
     * Each consecutive pair is matched first to a non-curved segment of the full path with the
     * same direction, then to a directed path from HuarayPathSupport; a missing or curved link
     * makes the whole slice null, so the slice only holds segments whose curved() is false.
     */
    private fun buildSegmentSlice(fullPath: PathListModel, points: List<PointModel>): List<PathModel>? {
        if (points.size < 2) return null
        val out = ArrayList<PathModel>()
        for (i in 0 until points.size - 1) {
            val a = points[i]
            val b = points[i + 1]
            val fromList = fullPath.pathList.firstOrNull { seg ->
                seg.src.pointId == a.pointId && seg.dst.pointId == b.pointId && !seg.curved()
            }
            val seg = fromList ?: HuarayPathSupport.directedPathOrNull(a, b) ?: return null
            if (seg.curved()) return null
            out.add(seg)
        }
        return out
    }

    /**
     * 找车位所在直线段下标；未命中时回退为「规划路径上与车位 pointId 相同的索引」。
     */
    private fun findCurrentSegmentIndex(
        plannedPath: PathListModel,
        currentPos: PointModel,
        rx: Double,
        ry: Double,
        tolPos: Double,
    ): Int? {
        // Curved segments are skipped because the projection test only fits straight lines; when
        // the robot sits on a shared endpoint both neighbours match and the earlier one wins.
        for (i in plannedPath.pathList.indices) {
            val seg = plannedPath.pathList[i]
            if (seg.curved()) continue
            if (isPointOnStraightSegment(rx, ry, seg, tolPos)) return i
        }
        // Fallback when the measured position matches no straight segment: the index of the
        // robot's current point in the point list, accepted only if it is also a valid segment
        // index, which excludes the final point.
        val idxById = plannedPath.pointList.indexOfFirst { it.pointId == currentPos.pointId }
        if (idxById in plannedPath.pathList.indices) return idxById
        return null
    }

    /**
     * Projects the point onto the segment, where t is the fraction from src to dst of the foot
     * point; points beyond either end fail whatever the tolerance. Example: segment (0,0) to
     * (10,0) and point (4, 0.03) give t = 0.4, foot (4,0), distance 0.03, inside 0.05; point
     * (10.02, 0) gives t = 1.002 and fails. A zero-length segment is checked by plain distance to
     * its start.
     */
    fun isPointOnStraightSegment(
        px: Double,
        py: Double,
        seg: PathModel,
        tol: Double,
    ): Boolean {
        val sx = seg.src.x
        val sy = seg.src.y
        val ex = seg.dst.x
        val ey = seg.dst.y
        val dx = ex - sx
        val dy = ey - sy
        val len2 = dx * dx + dy * dy
        if (len2 <= 1e-12) return hypot(px - sx, py - sy) <= tol
        val t = ((px - sx) * dx + (py - sy) * dy) / len2
        if (t < 0.0 || t > 1.0) return false
        val qx = sx + t * dx
        val qy = sy + t * dy
        return hypot(px - qx, py - qy) <= tol
    }

    /**
     * Backward when the angle between the first leg's heading and the chassis angle is within the
     * scene's maxAngleMiss of 180 degrees. Example: maxAngleMiss 10 with an angle of 175 gives
     * true, 165 gives false. Without a scene model it assumes forward travel.
     */
    fun inferBackwardTravel(
        robot: SmartAgv2403,
        p0: PointModel,
        p1: PointModel,
    ): Boolean {
        val sm = robot.scenemodel() ?: return false
        val maxAngleMiss = sm.info.maxAngleMiss
        val travelHeadingDeg = PointHelper.getP2PAngle(p0.x, p0.y, p1.x, p1.y)
        val chasDeg = PointHelper.normalize_degree_0to360(robot.chasangle().toDouble())
        val inter = PointHelper.getInterAngle(travelHeadingDeg, chasDeg)
        return kotlin.math.abs(inter) >= 180.0 - maxAngleMiss
    }
}
