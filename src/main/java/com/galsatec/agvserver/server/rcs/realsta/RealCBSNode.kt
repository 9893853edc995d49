/*
 * Conflict-search tree node holding one plan per agent, the single constraint added at this node
 * and the collisions found, with earlier constraints inherited through the parent chain.
 */
package com.galsatec.agvserver.server.rcs.realsta

import kotlin.comparisons.compareBy

data class RealCBSNode(
    val id: String,
    var parent: RealCBSNode?,
    var cost: Double,
    var constraint: IRealConstraint?,
    var paths: MutableList<MovingPlan>,
    var collisions: List<IRealCollision>,
) : Comparable<RealCBSNode> {

    /**
     * The natural order is ascending: a lower cost, then a smaller id, sorts first, so the heap
     * pops the cheapest node.
     */
    override fun compareTo(other: RealCBSNode): Int {
        return NodeComparator.compare(this, other)
    }

    /**
     * Recurses root-first, so ancestors' constraints come before this node's, and a null
     * constraint adds nothing.
     */
    fun constraints(): List<IRealConstraint> {
        val list = ArrayList<IRealConstraint>()
        parent?.also {
            list.addAll(it.constraints())
        }
        constraint?.also {
            list.add(it)
        }
        return list
    }

    /**
     * 提取最后一个规划节点的时间和位置
     */
    fun obstacles(): List<Obstacle> {
        val obstacles = ArrayList<Obstacle>()
        // The plan's index becomes the obstacle's agent number, and plans with no nodes or no
        // spaces are skipped.
        paths.forEachIndexed { index, agv ->
            val node = agv.nodelist.lastOrNull()
            val space = node?.refspacelist?.lastOrNull()
            space?.shape?.also {
                if (node != null) {
                    obstacles.add(Obstacle(index, node.timestep, it))
                }
            }
        }
        return obstacles
    }

    /**
     * 用于比较是否需要更新
     */
    fun keystring(): String {
        // Leaves out paths, cost and parent, so nodes that differ only in those give equal
        // strings.
        return "${id} constraint=$constraint collisions=${collisions.map { it.string() }}"
    }

    fun diff(parent: RealCBSNode): Boolean {
        return this.keystring() != parent.keystring()
    }


    companion object {
        /**
         * id compares as a string, so "10" sorts before "9".
         */
        val NodeComparator = compareBy<RealCBSNode>( { it.cost }, { it.id } )
    }

}
