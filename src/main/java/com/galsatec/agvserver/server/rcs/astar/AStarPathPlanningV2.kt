/*
 * Finds a shortest sequence of point ids between two scene points with an A* search whose states
 * pair a point with a one-degree heading bucket, so one point reached facing different ways keeps
 * separate costs. find seeds the queue with the source at the chassis angle. It expands each
 * polled state along leaving paths that pass the exclusion, vehicle-type and side-move filters,
 * adding path weight plus a turning cost for every heading the path allows. labels holds the best
 * state per key and closedSet the expanded keys, and buildPath follows prevKey links once the
 * destination is polled.
 */
package com.galsatec.agvserver.server.rcs.astar

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.roundToInt

object AStarPathPlanningV2 {
    /**
     * Headings are rounded to whole degrees, so labelkeyof gives each point up to 360 distinct
     * states.
     */
    private const val HEADING_BUCKETS = 360

    private class NodeState(
        val key: Long,
        val pointId: Long,
        val heading: Double,
        val gScore: Double,
        val fScore: Double,
        val prevKey: Long?,
    )

    fun find(
        scene: SceneModel,
        srcPointId: Long,
        dstPointId: Long,
        chasangle: Int,
        agvModelId: Int,
        excludedpathset: Set<Long> = emptySet(),
        sideMoveEnabled: Boolean = false,
    ): List<Long> {
        if (srcPointId == dstPointId) return listOf(srcPointId)

        val src = scene.pointOf(srcPointId) ?: return emptyList()
        val dst = scene.pointOf(dstPointId) ?: return emptyList()

        val labels = LinkedHashMap<Long, NodeState>()
        val closedSet = LinkedHashSet<Long>()
        val openSet = PriorityQueue<NodeState>(compareBy { it.fScore })

        val srcState = NodeState(
            key = labelkeyof(srcPointId, chasangle.toDouble()),
            pointId = srcPointId,
            heading = PointHelper.normalize_degree_0to360(chasangle.toDouble()),
            gScore = 0.0,
            fScore = heuristic(src.x, src.y, dst.x, dst.y),
            prevKey = null,
        )

        labels[srcState.key] = srcState
        openSet.offer(srcState)

        while (openSet.isNotEmpty()) {
            val current = openSet.poll()
            // A better label never removes the older queue entry, so a polled state that is no
            // longer the stored label is stale and is skipped; the comparison is by identity
            // because NodeState is not a data class.
            if (labels[current.key] != current) continue
            // The search stops at the first polled state on the destination, whatever its heading.
            if (current.pointId == dstPointId) {
                return buildPath(labels, current)
            }
            if (!closedSet.add(current.key)) continue

            val currentPoint = scene.pointOf(current.pointId) ?: continue
            for (path in currentPoint.leavingPathList) {
                if (excludedpathset.isNotEmpty() && excludedpathset.contains(path.longkey)) {
                    continue
                }
                if (!path.isVehicleTypeCompatible(agvModelId)) continue
                if (!path.dst.isVehicleTypeCompatible(agvModelId)) continue
                if (path.sideMove() && !sideMoveEnabled) continue
                if (path.dst.pointId == current.pointId) continue

                for (dir in directionsOf(path)) {
                    val normalizedDir = PointHelper.normalize_degree_0to360(dir)
                    val key = labelkeyof(path.dst.pointId, normalizedDir)
                    // Skipping closed keys also keeps every prevKey chain stable, because a label
                    // is never replaced once its key has been expanded.
                    if (closedSet.contains(key)) continue

                    val tentativeG = current.gScore + path.weight + getTurningCost(
                        current.heading,
                        normalizedDir,
                        scene.info.maxXyMiss
                    )
                    val oldLabel = labels[key]
                    // Only a strictly lower cost replaces an existing label for the same point and
                    // heading.
                    if (oldLabel != null && tentativeG >= oldLabel.gScore) {
                        continue
                    }

                    val nextState = NodeState(
                        key = key,
                        pointId = path.dst.pointId,
                        heading = normalizedDir,
                        gScore = tentativeG,
                        fScore = tentativeG + heuristic(path.dst.x, path.dst.y, dst.x, dst.y),
                        prevKey = current.key,
                    )
                    labels[key] = nextState
                    openSet.offer(nextState)
                }
            }
        }

        return emptyList()
    }

    private fun buildPath(labels: Map<Long, NodeState>, dst: NodeState): List<Long> {
        val path = ArrayList<Long>()
        var node: NodeState? = dst
        while (node != null) {
            path.add(node.pointId)
            // The source state has no prevKey, which ends the walk; the list is then reversed so
            // it runs from source to destination.
            node = node.prevKey?.let { labels[it] }
        }
        return path.reversed()
    }

    private fun heuristic(x1: Double, y1: Double, x2: Double, y2: Double): Double {
        return PointHelper.getManhattanDistance(x1, y1, x2, y2)
    }

    private fun headingBucketOf(heading: Double): Int {
        val degree = PointHelper.normalize_degree_0to360(heading).roundToInt()
        return ((degree % HEADING_BUCKETS) + HEADING_BUCKETS) % HEADING_BUCKETS
    }

    // 同一个点不同朝向（不同头指向）要各自有一条 g 分数，不能合并
    private fun labelkeyof(pointId: Long, heading: Double): Long {
        // Example: point 5 with heading 90.4 gives 5 * 360 + 90 = 1890.
        return pointId * HEADING_BUCKETS + headingBucketOf(heading)
    }

    fun directionsOf(path: PathModel): List<Double> {
        return when {
            // Side moves give the two headings perpendicular to the path angle, while a two-way
            // path with angle 30 gives 30 and 210.
            path.sideMove() -> listOf(path.angle + 90.0, path.angle - 90.0)
            path.forwardFlag && path.backwardFlag -> listOf(path.angle, path.angle + 180.0)
            path.forwardFlag -> listOf(path.angle)
            path.backwardFlag -> listOf(path.angle + 180.0)
            else -> emptyList()
        }
    }

    fun getTurningCost(a0: Double, a1: Double, miss: Double): Double {
        val inter = abs(PointHelper.getInterAngle(a0, a1))
        // Turns within the maxXyMiss tolerance that find passes in cost nothing; beyond it, a 90
        // degree turn costs 5.0 and a 180 degree turn costs 10.0.
        if (inter <= miss) return 0.0

        return inter / 18.0
    }

    fun getTurningCost(a0: Double, path: PathModel, miss: Double): Double {
        // Takes the cheapest of the path's allowed headings, and 0.0 when the path allows none.
        return directionsOf(path).map { getTurningCost(a0, it, miss) }.minOrNull() ?: 0.0
    }
}
