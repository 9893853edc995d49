/*
 * Search node for time-aware A* over map points, holding one agent's point, heading, costs, parent
 * link and time-stamped shapes. totalval and key are fixed in the constructor, so later writes to
 * gval, hval or timestep leave them and the queue order unchanged.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.common.strings.DoubleExtension.format
import kotlin.comparisons.compareBy
import kotlin.math.roundToLong

/**
 * 路径节点
 */
data class RealAStarNode(
    val agent: Int,
    val flag: MovingFlag,

    val loc: PointModel,
    val srcpathlist: List<PathModel>,

    var dir: Double, // rad
    var gval: Double,
    var hval: Double, // m
    val parent: RealAStarNode? = null,
    var timestep: Double = 0.0,
    val timefrom: Double = 0.0,

    // 参考棋盘坐标系的空间列表
    val refspacelist: List<TimedSpace> = listOf(),

    // 当前深度：仅用于打散 totalval 一致的节点顺序，不参与成本评估（totalval = gval + hval）。
    // totalval 持平时，深度较小的节点排在前面。
    var depth: Double = 0.0
) : Comparable<RealAStarNode> {
    // 按 timefrom 平移时间后的空间列表
    val spacelist: List<TimedSpace>
        get() = refspacelist.map { TimedSpace(it.time + timefrom, it.shape) }

    // A*评估函数: totalval -> depth
    val totalval: Double = this.gval + this.hval


    // 构造时的取整时刻与点位编号组合而成的键
    val key: Long = (timestep.roundToLong() shl 24) or loc.pointId.toLong()

    /**
     * Text key that, unlike key, also carries agent and flag and keeps a formatted timestep
     * instead of a rounded one; key for timestep 3.4 at point 17 is (3 shl 24) or 17 = 50331665.
     */
    fun keystring(): String {
        return "${agent},${flag},${loc.pointId},${timestep.format(1)}"
    }

    override fun compareTo(other: RealAStarNode): Int {
        return NodeComparator.compare(this, other)
    }

    // 详细信息
    fun string(): String {
        return "${flag} a=$agent t=${timestep.format(1)} to=$loc dir=${dir.format(1)} from=${parent?.loc} val=${totalval.format(1)} gval=${gval.format(1)} hval=${hval.format(1)}"
    }

    /**
     * Nodes that tie on both totalval and depth compare as 0.
     */
    companion object {
        // 低成本优先, 其次深度较小
        val NodeComparator = compareBy<RealAStarNode>( {it.totalval}, {it.depth} )
    }
}
