/*
 * Plans a straight-line move from the robot's position to a target point. The scene's shortest
 * path is cut to start at the segment the robot is on and to end at the destination node, and each
 * step becomes a straight segment. A backward flag comes from the heading, and a route whose nodes
 * are all collinear is merged into one start-to-end segment. Any missing input, node id or curved
 * segment makes the result null.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * 基于场景最短路径规划“线段级移动”任务参数。
 *
 * 说明：
 * - 路径各段须为直线；当路径多于两个节点时，只保留**起点→最后一点**整段（减少线段数量）；否则沿用逐段 NodeA→NodeB。
 */
object HikSegmentMovePlanner {

    /**
     * @property points 规划采用的节点序列（首点～末点），可能已收敛为仅首末两点。
     * @property segments 与 [points] 对齐的相邻点线段；收敛模式下长度为 1。
     * @property nodeIds [points] 各自的节点 id。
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
     * 若规划路径含 **多于两个节点** 且各节点均落在首末两点连线上，则把规划结果收敛为
     * 「规划起点 → 规划终点」单段，限速取各段最小正限速，仍保留首末点 id / 方向位等信息。
     */
    fun collapseMultiNodeStraightToEndpoints(plan: PathMovePlan): PathMovePlan {
        // With two or fewer points there is no middle node to drop.
        if (plan.points.size <= 2) return plan
        val firstP = plan.points.first()
        val lastP = plan.points.last()
        val firstId = plan.nodeIds.first()
        val lastId = plan.nodeIds.last()
        // Takes the smallest positive limit, e.g. limits 0.0, 1.2 and 0.8 give 0.8. If none is
        // positive, the first segment's limit is used as it stands, and 1.0 is used only when
        // there are no segments.
        val limit = plan.segments.map { it.maxSpeedMPS }.filter { it > 0 }.minOrNull()
            ?: plan.segments.firstOrNull()?.maxSpeedMPS ?: 1.0
        val merged = PathModel(firstP, lastP, limit)
        // A route with a turn keeps its original segments.
        if (plan.points.any { !isPointOnStraightSegment(it.x, it.y, merged, 0.05) }) return plan
        return PathMovePlan(
            points = listOf(firstP, lastP),
            segments = listOf(merged),
            nodeIds = listOf(firstId, lastId),
            backwardTravel = plan.backwardTravel,
        )
    }

    /**
     * @param backwardTravel null=按「当前朝向与首段 起点→下一点 的朝向」自动推断是否倒走。
     */
    fun resolvePathMoveOrNull(
        robot: SmartAgv2403,
        dstX: Double,
        dstY: Double,
        backwardTravel: Boolean? = null,
    ): PathMovePlan? {
        val scene = robot.scenemodel() ?: return null
        val curPoint = robot.pos() ?: return null
        val dstPoint = scene.pointOf(dstX, dstY) ?: return null
        val state = robot.robotstate ?: return null
        val x = state.posX
        val y = state.posY
        // Raised to at least 0.05, so a zero or negative maxXyMiss still allows a small miss.
        val maxDist = scene.info.maxXyMiss.coerceAtLeast(0.05)

        val plannedPath = scene.findShortestPath(
            curPoint,
            dstPoint,
            robot.chasangle().roundToInt(),
            0,
            emptySet(),
            false,
        )?.takeIf { it.isNotEmpty() } ?: return null

        val fullPointList = plannedPath.pointList
        if (fullPointList.size < 2) return null

        // A pathList index is used directly as a pointList index, so the matched segment's source
        // node becomes the first point of the move.
        val startSegIndex = findCurrentSegmentIndex(
            plannedPath = plannedPath,
            curPoint = curPoint,
            x = x,
            y = y,
            maxDist = maxDist,
        ) ?: return null

        val dstIndex = fullPointList.indexOfFirst { it.pointId == dstPoint.pointId }
        if (dstIndex < 0) return null

        val startIndex = startSegIndex
        val endIndex = dstIndex

        // E.g. start 1 and destination 3 give points 1 to 3. Start 2 and destination 2 give [point
        // 3, point 2], one segment back onto the destination. A destination before the start gives
        // null.
        val pathPoints = when {
            endIndex > startIndex -> fullPointList.subList(startIndex, endIndex + 1)
            endIndex == startIndex + 1 -> fullPointList.subList(startIndex, endIndex + 1)
            endIndex == startIndex -> {
                if (startIndex + 1 >= fullPointList.size) return null
                listOf(fullPointList[startIndex + 1], fullPointList[startIndex])
            }
            else -> return null
        }

        if (pathPoints.size < 2) return null

        val pathSegments = buildSegmentSlice(
            plannedPath = plannedPath,
            pathPoints = pathPoints,
        ) ?: return null

        val nodeIds = HikPathSupport.nodeIdsForPath(pathPoints) ?: return null
        // An explicit flag wins; otherwise the heading is compared with the first step of the
        // trimmed path.
        val inferredBackward = backwardTravel
            ?: inferBackwardTravel(
                robot = robot,
                startPoint = pathPoints[0],
                endPoint = pathPoints[1],
            )

        val plan = PathMovePlan(
            points = pathPoints,
            segments = pathSegments,
            nodeIds = nodeIds,
            backwardTravel = inferredBackward,
        )
        // Merging comes last, so the backward flag reflects the first original step, not the
        // merged segment.
        return collapseMultiNodeStraightToEndpoints(plan)
    }

    /**
     * 比较“当前朝向”和“起点到下一个点”的朝向差值，判断是否应按倒走衔接。
     */
    fun inferBackwardTravel(
        robot: SmartAgv2403,
        startPoint: PointModel,
        endPoint: PointModel,
    ): Boolean {
        val scene = robot.scenemodel() ?: return false
        val maxAngleMiss = scene.info.maxAngleMiss
        val segmentAngle = PointHelper.getP2PAngle(
            startPoint.x,
            startPoint.y,
            endPoint.x,
            endPoint.y,
        )
        val currentAngle = PointHelper.normalize_degree_0to360(robot.chasangle())
        val angleDiff = abs(PointHelper.getInterAngle(segmentAngle, currentAngle))
        // With maxAngleMiss 10, an angle difference of 170° or more means backward travel. A robot
        // without a scene is treated as moving forward.
        return angleDiff >= 180.0 - maxAngleMiss
    }

    /**
     * Builds one straight segment per consecutive pair of points, preferring the planned path's
     * own non-curved edge. A missing or curved edge makes the whole slice null.
     */
    private fun buildSegmentSlice(
        plannedPath: PathListModel,
        pathPoints: List<PointModel>,
    ): List<PathModel>? {
        if (pathPoints.size < 2) return null
        val segments = mutableListOf<PathModel>()
        for (i in 0 until pathPoints.size - 1) {
            val src = pathPoints[i]
            val dst = pathPoints[i + 1]
            val exact = plannedPath.pathList.firstOrNull { item ->
                item.src.pointId == src.pointId && item.dst.pointId == dst.pointId && !item.curved()
            }
            // The reversed pair made when start equals destination runs against the planned edges,
            // so it can only come from this fallback.
            val segment = exact ?: HikPathSupport.directedPathOrNull(src, dst) ?: return null
            if (segment.curved()) return null
            segments.add(segment)
        }
        return segments
    }

    /**
     * 定位机器人当前点位于最短路径中的哪一段，用于削减掉该段之前的路径。
     */
    private fun findCurrentSegmentIndex(
        plannedPath: PathListModel,
        curPoint: PointModel,
        x: Double,
        y: Double,
        maxDist: Double,
    ): Int? {
        // The first straight segment within maxDist wins, so at a shared node the earlier segment
        // is chosen.
        for (i in plannedPath.pathList.indices) {
            val path = plannedPath.pathList[i]
            if (path.curved()) continue
            if (isPointOnStraightSegment(x, y, path, maxDist)) return i
        }
        // Falls back to the current node's position, accepted only when it is also a valid segment
        // index.
        val nodeIndex = plannedPath.pointList.indexOfFirst { it.pointId == curPoint.pointId }
        if (nodeIndex >= 0 && nodeIndex < plannedPath.pathList.size) {
            return nodeIndex
        }
        return null
    }

    /**
     * 判断坐标是否落在线段上（允许误差）。
     */
    fun isPointOnStraightSegment(
        px: Double,
        py: Double,
        seg: PathModel,
        maxDist: Double,
    ): Boolean {
        val p1 = seg.src
        val p2 = seg.dst
        val dx = p2.x - p1.x
        val dy = p2.y - p1.y
        val len2 = dx * dx + dy * dy
        if (len2 <= 1e-12) {
            return hypot(px - p1.x, py - p1.y) <= maxDist
        }
        // Projection parameter along src to dst; e.g. segment (0,0)-(10,0) and point (4, 0.03)
        // give t=0.4 and distance 0.03.
        val t = ((px - p1.x) * dx + (py - p1.y) * dy) / len2
        if (t < 0.0 || t > 1.0) return false
        val projX = p1.x + t * dx
        val projY = p1.y + t * dy
        return hypot(px - projX, py - projY) <= maxDist
    }
}
