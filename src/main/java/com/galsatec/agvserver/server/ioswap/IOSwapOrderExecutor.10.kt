package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.constant.IOBoxStatus
import com.galsatec.agvserver.server.jammedaisle.JammedAislePlanningService
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule39WaitToMergeLaterBills
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import kotlin.math.roundToInt

object IOSwapOrderExecutor : Runnable {
    // 排序结果缓存, key 为排序后的 itemid 列表
    private val sortInsidePuttingCache: Cache<String, List<Long>> = CacheBuilder.newBuilder().build()

    /**
     * 排序街口内放货任务列表
     * 返回排序后的放货任务列表
     *
     * @param pos 机器人当前位置
     */
    fun sortInsidePuttingList(robot: SmartAgv2403, pos: PointModel, puttablelist: List<IOSwapBox>): List<IOSwapBox> {
        // The key is the sorted itemid list, so the same set of boxes in any input order maps to
        // one cached order; the robot position is not part of the key.
        val cacheKey = puttablelist.map { it.itemid }.sorted().joinToString()
        val ifPresent = sortInsidePuttingCache.getIfPresent(cacheKey)
        if (ifPresent != null) {
            // Cached ids whose box is no longer in the input are dropped, and a size mismatch
            // falls through to a fresh sort rather than returning a partial list.
            val cached = ifPresent.mapNotNull { id -> puttablelist.firstOrNull { it.itemid == id } }
            if (cached.size == puttablelist.size) {
                sortInsidePuttingLog(robot, "cache hit: ${cached.map { it.boxid() }}")
                return cached
            }
        }

        val scene = robot.scenemodel()
        val chasangle = robot.chasangle().roundToInt()
        val stacklist = robot.robotstate().stacklist()
        // An empty stack list counts as not full; full means every slot holds a non-blank box
        // code.
        val isStackFull = stacklist.isNotEmpty() && stacklist.all { it.isNotBlank() }
        val jammedRoads = JammedAislePlanningService.getJammedRoads(robot)

        val sortedlist = if(isStackFull) {
            // 如果货箱已满, 只处理货箱第一个位置对应的箱子
            sortInsidePuttingLog(robot, "stack full")
            // With a full stack only the box in the first stack slot can be put, so the result has
            // at most one entry and may be empty.
            puttablelist.filter { it.boxcode == stacklist.firstOrNull() }.take(1)
        } else {
            // Boxes outside jammed roads sort first (false before true), then lower layer, then
            // lower path weight; boxcode and itemid make the order stable for equal weights.
            puttablelist.sortedWith(
                compareBy<IOSwapBox> { box -> isInJammedRoad(scene, pos, box.srcpointid, jammedRoads) }
                    .thenBy { box -> scene.getPoint(box.srcpointid)?.layer ?: 0 }
                    .thenBy { box ->
                        calcPathWeightToPoint(robot.robotId, scene, pos, box.srcpointid,
                            chasangle, robot.info.canSideMove())
                    }
                    .thenBy { box -> box.boxcode }
                    .thenBy { box -> box.itemid }
            )
        }
        sortInsidePuttingLog(robot, "sorted=${sortedlist.map { it.boxid() }}")
        // A full-stack result is cached too, so a later call with the same item set returns it
        // even after the stack changes.
        sortInsidePuttingCache.put(cacheKey, sortedlist.map { it.itemid })
        return sortedlist
    }

    /**
     * 调整高低位箱子的规则：
     * 1. 已取到货箱上且尚未放下的调整箱, 按货箱顺序找到第一个直接放货
     * 2. 否则在未取且不在货箱上的调整箱中, 取路线权重最小的箱子
     *
     * @return 优先进行内部处理放货任务；若没有放货任务，再进行取货内部工作流
     */
    fun nearestLDAdjustAction(
        robot: SmartAgv2403,
        scene: SceneModel,
        pos: PointModel,
        boxlist: List<IOSwapBox>,
    ): IOSwapAction? {
        val adjustablelist = boxlist.filter {
            Rule39WaitToMergeLaterBills.isAdjustingBox(robot,  it) && IOBoxStatus.notdone(it.statusflag)
        }
        if(adjustablelist.isEmpty()) {
            return null
        }

        // 货箱列表为 null 说明有异常
        val stacklist = robot.robotstate()?.stacklist() ?: run {
            nearestLDAdjustLog(robot, "WARNING stack list null")
            return null
        }
        val chasangle = robot.chasangle().roundToInt()

        // 已经调整好的箱子中去寻找已经进货箱的箱子
        val adjustableboxset = adjustablelist
            .filter {
                hastaken(robot, it) && !hasputted(robot, it)
            }
            .mapNotNull { it.boxcode }
            .toSet()
        // 1. 调整好且已进箱的优先放货
        val puttablebox = stacklist.firstOrNull {
            adjustableboxset.contains(it)
        }
        if(!puttablebox.isNullOrBlank()) {
            // 不排序, 找到就返回
            adjustablelist.firstOrNull {
                it.boxcode == puttablebox
            }?.let {
                // The action flag depends on hasInterServer for the box's source cell; the same
                // check chooses between the two take flags below.
                return if(hasInterServer(robot, it.srccellid, it.srcalias)) {
                    IOSwapAction(it, IOSwapOPFlag.ioswapputting)
                } else {
                    IOSwapAction(it, IOSwapOPFlag.puttinginside)
                }
            }
        }

        // 2. 找到离当前位置最近的未取箱子
        val takablelist = adjustablelist.filter { item ->
            !hastaken(robot, item) && stacklist.none { box ->
                box.equals(item.boxcode, ignoreCase = true) // 都是大写就是 ==
            }
        }
        if(takablelist.isNotEmpty()) {
            val minTakeable = takablelist.minByOrNull {
                calcPathWeightToPoint(robot.robotId, scene, pos, it.srcpointid,
                    chasangle, robot.info.canSideMove())
            }
            minTakeable?.let {
                return if(hasInterServer(robot, it.srccellid, it.srcalias)) {
                    IOSwapAction(it, IOSwapOPFlag.ioswaptaking)
                } else {
                    IOSwapAction(it, IOSwapOPFlag.takinginside)
                }
            }
        }

        return null
    }
}
