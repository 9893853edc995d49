/*
 * Defines the node contract that the turning-aware planner searches over, with mutable weights and
 * a path context, and orders nodes by total weight, then measured weight, then id.
 */
package com.galsatec.agvserver.server.rcs.astar

interface INode : Comparable<INode> {
    companion object {
        const val ZeroWeight = 0.0
        /**
         * Used as the weight of an unreached node; the planner returns no path when the
         * destination still has it.
         */
        const val MaxWeight = Int.Companion.MAX_VALUE.toDouble()
    }
    val id : Long
    val x : Double
    val y : Double
    var sortedLeavingPathList: List<IPath>
    var estimatedWeight : Double
    var measuredWeight : Double
    var context: PathContext

    fun totalweight(): Double {
        return estimatedWeight + measuredWeight
    }

    override operator fun compareTo(other: INode): Int {
        val w1 = totalweight()
        val w2 = other.totalweight()
        var it = w1.compareTo(w2)
        if (it != 0) {
            return it
        }
        it = measuredWeight.compareTo(other.measuredWeight)
        if (it != 0) {
            return it
        }
        return id.compareTo(other.id)
    }
}
