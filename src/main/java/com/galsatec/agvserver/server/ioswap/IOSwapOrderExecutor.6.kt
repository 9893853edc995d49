package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.jammedaisle.JammedAislePlanningService
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule56SortPuttingOrderAtIOZone
import com.google.common.cache.Cache
import kotlin.math.roundToInt

object IOSwapOrderExecutor : Runnable {

    /** 取筐排序结果缓存, 键为排序后的 itemid 拼接串, 值为排好序的 itemid 列表. */
    private val sortInsideTakingCache: Cache<String, List<Long>>

    val gDefaultSortRule: Rule56SortPuttingOrderAtIOZone


    /**
     * 对一组可取的筐排序, 命中缓存且缓存包含全部筐时直接返回缓存中的顺序.
     */
    fun sortInsideTakingList(robot: SmartAgv2403, pos: PointModel, takablelist: List<IOSwapBox>): List<IOSwapBox> {
        // 尝试获取缓存, 如果缓存中的数据包含了全部的筐, 直接返回缓存中已排序好的筐列表.
        val cacheKey = takablelist.map { it.itemid }.sorted().joinToString()
        // The key is the sorted itemids, so the same set of boxes in any input order maps to one
        // cache entry. Example: itemids 7, 3, 5 give the key "3, 5, 7".
        val ret = sortInsideTakingCache.getIfPresent(cacheKey)?.let { it ->
            val ret = it.mapNotNull { boxid -> takablelist.find { box -> box.itemid == boxid } }
            // Every cached id must still match a box here; if any box is missing, the cached order
            // is dropped and the list is sorted again.
            if (ret.size == takablelist.size) {
                sortInsideTakingList_log(robot, "cache hit: ${ret.map{it.boxid()}}")
                ret
            } else null
        }
        if (ret != null) {
            return ret
        } else {
            val scene = robot.scenemodel()
            val chasangle = robot.chasangle().roundToInt()
            val jammedRoads = JammedAislePlanningService.getJammedRoads(robot)
            // Boxes not blocked by a jammed aisle come first, since false sorts before true. Ties
            // go to the lower path weight, then the lower layer, and itemid makes the order fully
            // stable.
            val ret = takablelist.sortedWith(
                compareBy<IOSwapBox> { JammedAislePlanningService.isBlocked(scene, pos, it.pointid, jammedRoads) }
                    .thenBy {
                        // The weight is computed again at each comparison; chasangle is rounded
                        // once above so every box is weighed from the same heading.
                        calcPathWeightToPoint(robot.robotid(), scene, pos, it.pointid, chasangle, robot.sideMoveEnabled())
                    }
                    .thenBy { it.layer }
                    .thenBy { it.itemid }
            )
            sortInsideTakingList_log(robot, "sorted=" + ret.map { it.boxid() })
            // Only itemids are stored, so later hits rebuild the order from the caller's current
            // box objects.
            sortInsideTakingCache.put(cacheKey, ret.map { it.itemid })
            return ret
        }
    }


    /**
     * 计算车到目标点的路径权值, 目标点或路径找不到时返回 9999.
     */
    private fun calcPathWeightToPoint(
        robotId: Long,
        scene: SceneModel,
        pos: PointModel,
        oppointid: Long,
        chasangle: Int,
        sideMoveEnabled: Boolean,
    ): Double {
        // A box at the robot's own point weighs 0 and needs no path search.
        if (pos.pointId == oppointid)
            return 0.0
        // The value 9999 makes an unknown point or an unreachable path sort after any box that has
        // a real weight.
        val maxdistance = 9999.0
        // 取目的点
        val oppoint = scene.pointOf(oppointid)
        if (oppoint == null) {
            calcPathWeightToPoint_log(robotId, "WARNING point $oppointid not found")
            return maxdistance
        }
        // 计算该路径权值
        val pa = scene.findShortestPath(pos, oppoint, chasangle, 0, emptySet(), sideMoveEnabled)
        val weight = pa?.weightByAngle(chasangle)
        if (weight == null) {
            calcPathWeightToPoint_log(robotId, "WARNING path not found: ${pos.pointId} to $oppointid")
            return maxdistance
        }
        return weight
    }

    /**
     * 按规则对放筐列表排序.
     */
    fun sortPuttingBoxList(
        scene: SceneModel,
        pos: PointModel,
        boxlist: List<IOSwapBox>,
        rule: Rule56SortPuttingOrderAtIOZone,
    ): List<IOSwapBox> {
        // The zone order takes precedence over everything else; distance only counts within a zone
        // and is scaled by the rule's factor.
        return boxlist.sortedWith(
            compareBy<IOSwapBox> { rule.zoneOrderOf(it) }
                .thenBy { rule.distanceFactor() * calcPuttingDistance(scene, pos, it.pointid) }
                .thenBy { rule.layerOrderOf(it) }
                .thenBy { rule.sideOrderOf(it) }
                .thenBy { rule.itemOrderOf(it) }
        )
    }

    /**
     * 按规则对取筐列表排序.
     */
    fun sortTakingBoxList(
        scene: SceneModel,
        pos: PointModel,
        boxlist: List<IOSwapBox>,
        rule: Rule56SortPuttingOrderAtIOZone,
    ): List<IOSwapBox> {
        return boxlist.sortedWith(
            compareBy<IOSwapBox> { rule.zoneOrderOf(it) }
                .thenBy { rule.distanceFactor() * calcPuttingDistance(scene, pos, it.pointid) }
                .thenBy { rule.layerOrderOf(it) }
                .thenBy { rule.sideOrderOf(it) }
                .thenBy { rule.itemOrderOf(it) }
        )
    }




    /** 计算当前位置到目标点的曼哈顿距离, 目标点找不到时返回 9999. */
    fun calcPuttingDistance(
        scene: SceneModel,
        pos: PointModel,
        pointid: Long,
    ): Double {
        if (pos.pointId != pointid) {
            val maxdistance = 9999.0
            // 取目的点
            val oppoint = scene.pointOf(pointid) ?: return maxdistance
            // The Manhattan distance uses only x and y, ignoring the path network, so it is
            // cheaper than a path search.
            return PointHelper.getManhattanDistance(pos.x, pos.y, oppoint.x, oppoint.y)
        }
        return 0.0
    }
}
