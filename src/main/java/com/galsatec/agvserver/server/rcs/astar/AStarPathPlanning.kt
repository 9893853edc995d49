/*
 * Finds a route between two scene points with an A* search, where each edge costs its length
 * weight plus a fixed penalty when the heading changes. The public find wraps every scene point,
 * and its leaving paths minus any excluded ones, in pooled node and path objects. The private find
 * then runs the search over a pooled priority queue and returns the point ids. Each node's context
 * holds the id list from the source plus the starting heading; the context is copied whenever a
 * node gets a cheaper route and is reset on every node once the search ends.
 */
package com.galsatec.agvserver.server.rcs.astar

import com.galsatec.agvserver.server.constant.RobotTolerance
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.common.Helpers
import com.galsatec.common.strings.DoubleExtension.format
import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.min

//寻路算法
//A-STAR
object AStarPathPlanning {
    /**
     * Charged once per edge whenever isturning reports that the heading changes between
     * consecutive edges.
     */
    const val TURNING_COST_PER_CONER = 6.0
    /**
     * Heaps are ordered by INode.compareTo, and one heap is taken from this pool for each call.
     */
    private val mHeapPool = Pooling { PriorityQueue<INode> { l, r -> l.compareTo(r) } }

    fun find(
        scene: SceneModel,
        srcPointId: Long,
        dstPointId: Long,
        chasangle: Int,
        excludedpathset: Set<Long> = setOf(),
    ): List<Long> {
        return SceneNode.pooling.using { fNewNode ->
            ScenePath.pooling.using { fNewPath ->
                mHeapPool.using { fNewHeap ->
                    val nodeList = scene.pointMap.map { (_, value) ->
                        fNewNode().apply {
                            this.model = value
                            val path = if (excludedpathset.isEmpty()){
                                value.leavingPathList
                            } else value.leavingPathList.filter { !excludedpathset.contains(it.longkey) }
                            // Leaving paths are wrapped and sorted by lengthWeight, so shorter
                            // edges are relaxed first when a node is expanded.
                            this.sortedLeavingPathList =
                                path.map { pathModel -> fNewPath().apply { this.model = pathModel } }
                                    .sortedBy { pathModel -> pathModel.lengthWeight }
                        }
                    }
                    find(fNewHeap(), nodeList, srcPointId, dstPointId, chasangle).map { node -> node.id }
                }
            }
        }
    }

    /**
     * When set, log lines are gathered during a call and printed in one go when it finishes.
     */
    @Volatile
    var ENABLEDEBUGLOG = false
    private fun find(
        heap: PriorityQueue<INode>,
        nodeList: List<INode>,
        srcId: Long,
        dstId: Long,
        chasangle: Int,
    ): List<INode> {
        val nodeMap = nodeList.associateBy { node -> node.id }
        val src = nodeMap[srcId] ?: return emptyList()
        val dst = nodeMap[dstId] ?: return emptyList()
        // These are the nodes with a direct edge into the destination, and the stop test below
        // waits on them.
        val friendlist = nodeList.filter { node -> node.sortedLeavingPathList.any { path -> path.to == dstId } }
        val debuglogs: MutableList<String>? = if (ENABLEDEBUGLOG) mutableListOf() else null
        if (ENABLEDEBUGLOG)
            debuglogs?.add("friendlist=${friendlist.map { node -> node.id }}")
        //初始话所有节点的权重
        val t0 = Helpers.now()
        // The source starts at 0 and every other node at Int.MAX_VALUE, which serves as infinity.
        // The estimate is the Manhattan distance to the destination, for example (3,4) to (0,0)
        // gives 7, and the destination itself gets 0.
        for (it in nodeList) {
            if (it.id == srcId) {
                it.measuredWeight = 0.0
            } else {
                it.measuredWeight = Int.MAX_VALUE.toDouble()
            }
            if (it.id == dstId) {
                it.estimatedWeight = 0.0
                continue
            } else {
                it.estimatedWeight = getEstimatedWeight(it.x, it.y, dst.x, dst.y)
            }
        }

        heap.clear()
        // The first edge out of the source is also checked for a turn, against the chassis angle
        // stored here.
        src.context = PathContext.pooling.borrow().also { item ->
            item.nodes.clear()
            item.nodes.add(srcId)
            item.angle = chasangle
        }
        heap.offer(src)
        val visited = mutableSetOf(src.id)
        search@ while (heap.isNotEmpty()) {
            val from = heap.poll()
            if (ENABLEDEBUGLOG)
                debuglogs?.add("top=${from.id} totalweight=${from.totalweight().format(3)} measureweight=${from.measuredWeight.format(3)}")
            for (path in from.sortedLeavingPathList) {
                val to = nodeMap[path.to] ?: continue
                // PriorityQueue does not reorder an element whose weight changes in place, so an
                // improved node already seen is removed and offered again.
                if (from.updateMeasuredWeight(nodeMap, to, path)) {
                    if (visited.contains(to.id)) {
                        heap.remove(to)
                    } else {
                        visited.add(to.id)
                    }
                    heap.offer(to)
                }
            }
            // The search does not stop when the destination is first reached; it goes on until
            // every node with a path into the destination has also been expanded, so each last
            // hop has had a chance to offer a cheaper total.
            if (visited.contains(dstId)) {
                // If the destination is never reached, the loop ends only when the heap runs
                // empty.
                if (friendlist.all { node -> visited.contains(node.id) && !heap.contains(node) })
                    break@search
            }
        }
        try {
            // The weight is still at the sentinel, so no route reached the destination.
            if (dst.measuredWeight >= Int.MAX_VALUE)
                return emptyList()
            return dst.context.nodes.mapNotNull { nodeMap[it] }
        } finally {
            // The finally block runs after the returned list has been built, so that list is
            // intact while every node's context is still reset.
            nodeList.forEach { n -> n.context = PathContext.EmptyContext }
            if (ENABLEDEBUGLOG) {
                debuglogs?.add("astar.cost=${Helpers.now() - t0}")
                debuglogs?.forEach { item ->
                    println(item)
                }
            }
        }
    }

    /**
     * Manhattan distance, for example (1,2) to (4,6) gives 3 + 4 = 7.
     */
    private fun getEstimatedWeight(x1: Double, y1: Double, x2: Double, y2: Double): Double {
        return abs(x1 - x2) + abs(y1 - y2)
    }

    /**
     * The parent is the second-to-last id on this node's route, and the parent's edge into this
     * node gives the previous heading. Without a parent, the chassis angle stored at the source is
     * used instead.
     */
    private fun INode.updateMeasuredWeight(nodeMap: Map<Long, INode>, to: INode, path: IPath): Boolean {
        var turningweight = 0.0
        if (this.context.nodes.size > 1) {
            //计算拐角数量
            val parent = nodeMap[this.context.nodes[this.context.nodes.size - 2]]
            if (parent != null) {
                //获取父路径
                val parentpath = parent.sortedLeavingPathList.firstOrNull { p -> p.to == this.id }
                if (parentpath != null) {
                    val a0 = parentpath.angle
                    val a1 = path.angle
                    if (a0.isturning(a1)) {
                        turningweight = TURNING_COST_PER_CONER
                    }
                }
            }
        } else {
            val a0 = this.context.angle.toDouble()
            val a1 = path.angle
            if (a0.isturning(a1)) {
                turningweight = TURNING_COST_PER_CONER
            }
        }
        // Worked case: a measured weight of 10, a length of 5 and a turn give 21; if `to` holds
        // 25, it takes 21 and a copy of this route extended by its id. An equal cost keeps the
        // existing route.
        val w = min(this.measuredWeight + path.lengthWeight + turningweight, to.measuredWeight)
        if (w < to.measuredWeight) {
            to.measuredWeight = w
            val context = this.context.copy().apply {
                this.nodes.add(to.id)
            }
            to.context = context
            return true
        }
        return false
    }

    private fun Double.isturning(a: Double): Boolean {
        val a0 = this
        val a1 = a
        val a2 = a1 + 180
        // Angles equal within MaxAngle, or opposite by 180 degrees, do not count as a turn.
        if (PointHelper.angleequals(a0, a1, RobotTolerance.MaxAngle.value)) {
            return false
        }
        if (PointHelper.angleequals(a0, a2, RobotTolerance.MaxAngle.value)) {
            return false
        }
        return true
    }

}
