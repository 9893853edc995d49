/*
 * Plans a straight-line move for a robot from the segment it currently sits on to a target map
 * point, using the robot's scene model. resolvePathMoveOrNull finds the shortest path and locates
 * the robot on it with findCurrentSegmentIndex. It then slices the point list with
 * slicePathPoints, rebuilds straight segments with buildSegmentSlice and resolves node ids,
 * returning null at any step that fails. The result passes through
 * collapseMultiNodeStraightToEndpoints, which merges a collinear multi-node route into a single
 * segment. buildSegmentSlice rejects curved segments, so a route that needs one yields no plan.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * 按本地图拆分下发：从当前所在直线段规划到目标点。
 */
object SeerSegmentMovePlanner {

    /**
     * segments links consecutive points, so plans built here have one segment fewer than points.
     */
    data class PathMovePlan(
        val points: List<PointModel>,
        val segments: List<PathModel>,
        val nodeIds: List<String>,
        val backwardTravel: Boolean,
    ) {
        /**
         * Throws NoSuchElementException when nodeIds is empty.
         */
        val endNodeId: String get() = nodeIds.last()
    }

    /**
     * A non-null backwardTravel overrides the direction; when null it is inferred from the first
     * two planned points.
     */
    fun resolvePathMoveOrNull(
        robot: SmartAgv2403,
        dstX: Double,
        dstY: Double,
        backwardTravel: Boolean? = null,
    ): PathMovePlan? {
        val scene = robot.scenemodel() ?: return null
        val state = robot.robotstate ?: return null
        // The start is the robot's current point, or else the map point at its reported position;
        // the destination must also resolve to a map point.
        val srcPoint = robot.pos()
            ?: scene.pointOf(state.posX, state.posY)
            ?: return null
        val dstPoint = scene.pointOf(dstX, dstY) ?: return null
        val robotX = state.posX
        val robotY = state.posY
        // Tolerance for matching the robot onto a segment, never below 0.05 even if the map gives
        // less.
        val maxXyMiss = scene.info.maxXyMiss.coerceAtLeast(0.05)
        val chasAngle = robot.chasangle().roundToInt()

        // Side moves are disabled, no paths are excluded and agvModelId is fixed at 0.
        val plannedPath = scene.findShortestPath(
            src = srcPoint,
            dst = dstPoint,
            chasangle = chasAngle,
            agvModelId = 0,
            excludepathset = emptySet(),
            sideMoveEnabled = false,
        )?.takeIf { it.isNotEmpty() } ?: return null

        val pathPoints = plannedPath.pointList
        if (pathPoints.size < 2) return null

        // The index is used both for pathList and as the position of that segment's start in
        // pointList, so the slice begins at the start node of the segment the robot is on.
        val currentSegIndex = findCurrentSegmentIndex(plannedPath, srcPoint, robotX, robotY, maxXyMiss)
            ?: return null

        // Uses the first occurrence of the destination id; a destination absent from the planned
        // path gives no plan.
        val dstIndex = pathPoints.indexOfFirst { it.pointId == dstPoint.pointId }
        if (dstIndex < 0) return null

        val subPoints = slicePathPoints(pathPoints, currentSegIndex, dstIndex) ?: return null
        if (subPoints.size < 2) return null

        val pathSegments = buildSegmentSlice(plannedPath, subPoints) ?: return null
        val nodeIds = SeerPathSupport.nodeIdsForPath(subPoints) ?: return null
        val backward = backwardTravel ?: SeerPathSupport.inferBackwardTravel(robot, subPoints[0], subPoints[1])
        return collapseMultiNodeStraightToEndpoints(PathMovePlan(subPoints, pathSegments, nodeIds, backward))
    }

    /**
     * 多节点直线段合并为起止两点，速度取各段正限速中的最小值。
     */
    fun collapseMultiNodeStraightToEndpoints(plan: PathMovePlan): PathMovePlan {
        // A plan of two points or fewer is already one segment. For the merged speed, segment
        // limits 0.8, 0.0 and 0.5 give 0.5; if none is positive, the first segment's limit is
        // used, and 1.0 when there are no segments.
        if (plan.points.size <= 2) return plan
        val start = plan.points.first()
        val end = plan.points.last()
        val startId = plan.nodeIds.first()
        val endId = plan.nodeIds.last()
        val mergedSpeed = plan.segments
            .map { it.maxSpeedMPS }
            .filter { it > 0.0 }
            .minOrNull()
            ?: plan.segments.firstOrNull()?.maxSpeedMPS
            ?: 1.0
        // Every original point must lie within 0.05 of the merged start-end segment and project
        // between its ends.
        val mergedSegment = PathModel(src = start, dst = end, maxSpeedMPS = mergedSpeed)
        // A route with a turn keeps its original segments.
        if (plan.points.any { !isPointOnStraightSegment(it.x, it.y, mergedSegment, 0.05) }) return plan
        return PathMovePlan(
            points = listOf(start, end),
            segments = listOf(mergedSegment),
            nodeIds = listOf(startId, endId),
            backwardTravel = plan.backwardTravel,
        )
    }

    private fun slicePathPoints(
        pathPoints: List<PointModel>,
        startIndex: Int,
        dstIndex: Int,
    ): List<PointModel>? {
        // A destination behind the current segment start (dstIndex below startIndex) yields null.
        return when {
            // Keeps points from the current segment start through the destination inclusive; e.g.
            // start 1 and dst 3 give points 1, 2, 3.
            dstIndex > startIndex -> pathPoints.subList(startIndex, dstIndex + 1)
            dstIndex == startIndex + 1 -> pathPoints.subList(startIndex, dstIndex + 1)
            dstIndex == startIndex -> {
                // dst 即当前段起点时，取反向段 [后一节点, dst]
                val nextIdx = startIndex + 1
                // With no next point there is no reverse segment, so no plan.
                if (nextIdx >= pathPoints.size) return null
                listOf(pathPoints[nextIdx], pathPoints[startIndex])
            }
            else -> null
        }
    }

    private fun buildSegmentSlice(plannedPath: PathListModel, subPoints: List<PointModel>): List<PathModel>? {
        if (subPoints.size < 2) return null
        return (0 until subPoints.size - 1).map { i ->
            val src = subPoints[i]
            val dst = subPoints[i + 1]
            // Prefers the planned path's own straight segment for the pair, else a directed map
            // path from SeerPathSupport. No segment, or a curved fallback, aborts the whole slice
            // through the non-local return.
            val seg = plannedPath.pathList.find { it.src.pointId == src.pointId && it.dst.pointId == dst.pointId && !it.curved() }
                ?: SeerPathSupport.directedPathOrNull(src, dst)
                ?: return null
            if (seg.curved()) return null
            seg
        }
    }

    /**
     * 先把当前位姿投影到 plannedPath 的直线段上定位；都不在时退回 srcPoint 在点列表中的下标。
     */
    private fun findCurrentSegmentIndex(
        plannedPath: PathListModel,
        srcPoint: PointModel,
        robotX: Double,
        robotY: Double,
        maxXyMiss: Double,
    ): Int? {
        // The first straight segment whose span holds the robot's position within maxXyMiss wins;
        // curved segments are skipped.
        for (i in plannedPath.pathList.indices) {
            val seg = plannedPath.pathList[i]
            if (seg.curved()) continue
            if (isPointOnStraightSegment(robotX, robotY, seg, maxXyMiss)) return i
        }
        val indexAtPos = plannedPath.pointList.indexOfFirst { it.pointId == srcPoint.pointId }
        // The fallback applies only if srcPoint starts some segment, i.e. its index is below
        // pathList.size; a last-point match gives null.
        if (indexAtPos >= 0 && indexAtPos < plannedPath.pathList.size) return indexAtPos
        return null
    }

    private fun isPointOnStraightSegment(
        robotX: Double,
        robotY: Double,
        seg: PathModel,
        maxXyMiss: Double,
    ): Boolean {
        val ax = seg.src.x
        val ay = seg.src.y
        val bx = seg.dst.x
        val by = seg.dst.y
        val vx = bx - ax
        val vy = by - ay
        val segLenSq = vx * vx + vy * vy
        // A zero-length segment falls back to a distance check against its start point.
        if (segLenSq <= 1e-12) {
            return hypot(robotX - ax, robotY - ay) <= maxXyMiss
        }
        // t is the projection parameter along the segment: for segment (0,0)-(10,0) and robot
        // (4,0.03), t = 0.4, the foot is (4,0) and the distance is 0.03, inside a 0.05 tolerance.
        val t = ((robotX - ax) * vx + (robotY - ay) * vy) / segLenSq
        // Projections beyond the segment ends are rejected rather than clamped, so a robot just
        // past an end fails even when it is close.
        if (t < 0.0 || t > 1.0) return false
        val px = ax + t * vx
        val py = ay + t * vy
        return hypot(robotX - px, robotY - py) <= maxXyMiss
    }
}
