/*
 * Runs an A* search over reusable node and path wrappers, charging extra weight whenever the
 * direction between two points differs from the heading carried in the node's PathContext. The
 * scene overload wraps every scene point and its leaving paths using the factories the pooling
 * blocks supply, then calls the list overload. That overload resets each node's weights, seeds the
 * source context with the start angle, and relaxes edges until the destination is polled. Each
 * node keeps a single weight and context, so the result is the node list in the destination's
 * context, and all contexts are reset to EmptyContext afterwards.
 */
package com.galsatec.agvserver.server.rcs.astar

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.SceneModel
import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

object AStarWithTurningPlanning {

    fun find(scene: SceneModel, srcPointId: Long, dstPointId: Long, angle: Int): List<Long> {

        return SceneNode.pooling.using { fNewNode ->
            ScenePath.pooling.using { fNewPath ->
                mHeapPool.using { fNewHeap ->
                    val nodeList = scene.pointMap.map {

                        val node = fNewNode()
                        node.model = it.value
                        node.sortedLeavingPathList = it.value.leavingPathList.map {
                            val scenePath = fNewPath()
                            scenePath.model = it
                            scenePath
                        }
                        node
                    }
                    find(fNewHeap(), nodeList, srcPointId, dstPointId, angle)
                }
            }
        }
    }


    fun find(
        heap: PriorityQueue<INode>,
        nodeList: List<INode>,
        srcId: Long,
        dstId: Long,
        angle: Int
    ): List<Long> {
        val nodeMap = LinkedHashMap<Long, INode>()
        nodeList.forEach {
            nodeMap[it.id] = it
        }

        val src = nodeMap[srcId] ?: return emptyList()
        val dst = nodeMap[dstId] ?: return emptyList()

        // Every call resets both weights, so wrappers can be reused across searches; MaxWeight
        // marks a node that has not been reached.
        nodeList.forEach {
            if (it.id == srcId) {
                it.measuredWeight = INode.ZeroWeight
            } else {
                it.measuredWeight = INode.MaxWeight
            }
            if (it.id == dstId) {
                it.estimatedWeight = INode.ZeroWeight
            } else {
                it.estimatedWeight = getEstimatedWeight(it.x, it.y, dst.x, dst.y)
            }
        }

        heap.clear()

        val pathContext = PathContext.pooling.borrow()
        pathContext.angle = angle
        pathContext.nodes.clear()
        pathContext.nodes.add(srcId)
        src.context = pathContext

        heap.offer(src)

        val visited = mutableSetOf<Long>()
        search@ while (heap.isNotEmpty()) {
            val from = heap.poll()
            if (from.id == dstId) {
                break
            }
            // A node may sit in the heap several times after repeated improvements, and visited
            // lets only its first poll expand it.
            if (!visited.contains(from.id)) {
                visited.add(from.id)
                for (path in from.sortedLeavingPathList) {

                    val to = nodeMap[path.to] ?: continue
                    val updated = updateMeasuredWeightWithTurning(from, to, path)
                    if (updated) {
                        heap.offer(to)
                    }
                }
            }
        }

        try {
            val weight = dst.measuredWeight
            if (weight >= INode.MaxWeight) {
                return emptyList()
            }
            return dst.context.nodes.toList()
        } finally {
            // This runs even on the early empty return, so no node keeps a context from this
            // search.
            nodeList.forEach {
                it.context = PathContext.EmptyContext
            }
        }
    }


    private val mHeapPool = Pooling<PriorityQueue<INode>> {
        PriorityQueue<INode> { left, right -> left.compareTo(right) }
    }

    fun getEstimatedWeight(x1: Double, y1: Double, x2: Double, y2: Double): Double {
        return abs(x1 - x2) + abs(y1 - y2)
    }


    fun updateMeasuredWeightWithTurning(from: INode, to: INode, path: IPath): Boolean {
        var turningWeight: Double = 0.0
        val angle = PointHelper.getP2PAngle(from.x, from.y, to.x, to.y).roundToInt()
        val interAngle0: Int = PointHelper.normalize_degree_m180to180(angle.toDouble() - from.context.angle).toInt()
        // Example: with a context angle of 0 and a point-to-point angle of 90, the difference is
        // 90 and adds 6.0, while a reversal of 180 adds 10.0.
        when (interAngle0) {
            0 -> turningWeight += 0.0
            90 -> turningWeight += 6.0
            180 -> turningWeight += 10.0
            else -> turningWeight += 6.0
        }
        val w = min(from.measuredWeight + path.lengthWeight + turningWeight, to.measuredWeight)
        // Only a strict improvement updates the node. Its context becomes a copy of the
        // predecessor's with the new heading and this node appended, so other branches keep their
        // own node lists.
        if (w < to.measuredWeight) {
            to.measuredWeight = w
            var fContext = from.context.copy()
            fContext.angle = angle
            fContext.nodes.add(to.id)
            to.context = fContext
            return true
        }
        return false
    }

}
