/*
 * Supports robot scheduling on a scene graph. It picks which robot is nearest to a shared passing
 * point, grows a path into the points within a safety radius, and finds safe points just beyond
 * that radius. It also chooses which locked points can be released, collects points held by other
 * robots, and derives path weights and a distance-based priority string. The graph searches share
 * one pattern: a breadth-first walk from a seed list over coming and leaving paths. A map keyed by
 * point id marks visited points, and a queue holds points still to expand. Robot data comes from
 * RobotLsmService, and rule settings come from the Rule95 and Rule96 cached lists per scene id.
 */
package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.collections.SizeLimitedLinkedQueue
import com.galsatec.agvserver.server.constant.PointModelCode
import com.galsatec.agvserver.server.constant.RobotTolerance
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.GoalLog
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.locking.ILockingManager
import com.galsatec.agvserver.server.staticrules.rules.Rule95PathWeightByPosition
import com.galsatec.agvserver.server.staticrules.rules.Rule96EnableDistancePriority
import java.util.LinkedList

object RobotHelper {
    /**
     * Distance given to a robot with no state, so such a robot ranks behind any robot whose
     * distance can be computed.
     */
    const val MAXDistance: Double = 99999.0
    /**
     * Returned whenever a distance priority cannot be computed; it equals the upper bound that
     * getPriorityByDistance clamps to.
     */
    const val gDefaultDistancePriority = "999.9"
    //角色相关辅助函数集合
    fun isNearestRobotToPassingPoint(robot:SmartAgv2403) =
        run {
            val point = robot.nextPassingPoint()
            // A robot with no next passing point is never treated as nearest.
            when (point.isEmpty()) {
                true -> false
                else -> {
                    val fl = RobotLsmService.filter { f->
                        val res =
                            f.info.sceneId == robot.info.sceneId && f.nextPassingPoint() === point
                        res
                    }
                    // Zero or one candidate means there is no competition, so the answer is true.
                    when (fl.size <= 1) {
                        true -> true
                        else -> {
                            // minByOrNull keeps the first robot with the smallest distance, so
                            // ties go to whichever comes first in the filter order.
                            val f = fl.minByOrNull {f->
                                val st = f.robotstate
                                val dis = when (st == null) {
                                    true -> MAXDistance
                                    else -> PointHelper.getDistance(
                                        point.x,
                                        point.y,
                                        st.posX,
                                        st.posY
                                    )
                                }
                                dis  }
                            f?.robotId == robot.robotId
                        }
                    }
                }
            }
        }
    //计算移动路径的周边点
    fun getNearPointsOfPath(scene: SceneModel, src: PointModel, dst: PointModel, safeRadius: Double): List<PointModel>{
        // The points on the shortest path are the seeds that the radius expansion grows from.
        val pointList = getPassingPointsOfPath(scene, src, dst)
        return getNearPointsAround(scene, pointList, safeRadius)
    }

    // 获取路径中经过的点
    private fun getPassingPointsOfPath(scene: SceneModel, src: PointModel, dst: PointModel): List<PointModel>{
        val model = scene.findShortestPath(src, dst, 0, 0, emptySet(), false)
        return when(model) {
            // When no path is found, only the two end points are used as seeds.
            null -> listOf(src, dst)
            else -> model.pointList
        }
    }
    //某个点附近的点
    fun getNearPointsAround(scene: SceneModel, pointList: List<PointModel>, safeRadius: Double): List<PointModel> {
        // Seeds are pre-marked as visited, so they are never queued a second time.
        val nearMap = mutableMapOf<Long, PointModel>().apply{
            pointList.forEach {
                this[it.pointId] = it
            }
        }
        // Distances are always measured to the original seeds, not to the polled point, so growth
        // stops at the radius. For example, with radius 2 and a seed at (0,0), a neighbour at
        // (1.5,0) is added and expanded, but its neighbour at (3,0) is rejected.
        val queue = LinkedList(pointList)
        while (queue.isNotEmpty()) {
            val p = queue.poll()
            p.comingPathList.forEach {
                val nearPoint = it.src
                getNearPointsAroundFnCheckPoint(nearMap, pointList, queue, safeRadius,nearPoint)
            }
            p.leavingPathList.forEach {
                val nearPoint = it.dst
                getNearPointsAroundFnCheckPoint(nearMap, pointList, queue, safeRadius, nearPoint)

            }
        }
        // The seeds are included in the result, in the order they were inserted into the map.
        return nearMap.values.toList()
    }
    private fun getNearPointsAroundFnCheckPoint(
        nearMap: MutableMap<Long, PointModel>,
        pointList: List<PointModel>,
        queue: LinkedList<PointModel>,
        safeRadius: Double,
        p:PointModel
    ) {
        // Each point is queued at most once, which bounds the walk on cyclic graphs.
        if (nearMap.containsKey(p.pointId)) {
            return
        }
        val any = p.run {
            val nearPoint = this
            // The test is strictly less than the radius; a point exactly safeRadius away is not
            // added.
            val any2 = pointList.any {
                //计算距离小于safeRadius
                PointHelper.getDistance(it.x, it.y, nearPoint.x, nearPoint.y) < safeRadius
            }
            any2
        }
        when(any) {
            true -> {
                nearMap[p.pointId] = p
                queue.offer(p)
            }
            else -> {}
        }
    }

    //获得附近的 safepoint list, 保持距离大于可旋转半径的二倍
    fun getSafePointAround(scene: SceneModel, pointList: List<PointModel>, safeRadius: Double, distance: Double = safeRadius * 2): List<PointModel> {
        // Points that are too close to the seeds are walked through, and the first points reached
        // that lie at least distance from every seed are kept as safe. By default, distance is
        // twice safeRadius.
        val nearMap = mutableMapOf<Long, PointModel>()
        pointList.forEach { nearMap[it.pointId] = it }

        val safeMap = mutableMapOf<Long, PointModel>()
        val searchQueue = LinkedList<PointModel>(pointList)
        while (searchQueue.isNotEmpty()) {
            val p = searchQueue.poll()
            p.comingPathList.forEach {
                val pt = it.src
                getSafePointAroundFnCheckPoint(nearMap, pointList, safeMap, searchQueue, distance, pt)
            }
            p.leavingPathList.forEach {
                val pt = it.dst
                getSafePointAroundFnCheckPoint(nearMap, pointList, safeMap, searchQueue, distance,pt)
            }
        }

        return safeMap.values.toList()
    }

    private fun getSafePointAroundFnCheckPoint(
        nearMap: MutableMap<Long, PointModel>,
        pointList: List<PointModel>,
        safeMap: MutableMap<Long, PointModel>,
        searchQueue: LinkedList<PointModel>,
        distance: Double,
        pt: PointModel,
    ) {
        // Safe points are never put in nearMap, so one can be checked again from another
        // neighbour; safeMap keyed by id removes the duplicate.
        if (nearMap.containsKey(pt.pointId)) {
            return
        }
        val all = pt.run {
            val pt2 = this
            // Example: with distance 4 and seeds at (0,0) and (10,0), a point at (5,0) is safe. A
            // point at (3,0) is too close, so it is expanded further.
            val all2 = pointList.all {
                PointHelper.getDistance(it.x, it.y, pt2.x, pt2.y) >= distance
            }
            all2
        }
        when(all) {
            // Safe points are not queued, so the search does not go past them.
            true -> safeMap[pt.pointId] = pt
            else -> {
                nearMap[pt.pointId] = pt
                searchQueue.offer(pt)
            }
        }
    }
    //计算被 locking 的点中哪些是可以释放的，因为 两片区域不会相交
    fun getReleasablePoints(
    lockingManager: ILockingManager,
    scene: SceneModel,
    robotId: Long,
    posX: Double,
    posY: Double,
    dstX: Double,
    dstY: Double
    ): List<Long> {
        val agv = RobotLsmService[robotId]
        val info = agv?.info
        // An unknown robot or one without info falls back to RobotTolerance.MinSafeDistance.
        val safeRadius = when {
            agv == null || info == null -> RobotTolerance.MinSafeDistance.value
            else -> info.safeRotationRadius()
        }
        val lockingList = lockingManager.getLockingPoints(robotId)
        val pointList = mutableListOf<Long>()
        for(number in lockingList){
            val pointId = number.toLong()
            // Locked ids that have no point in this scene are skipped.
            val pt = scene.pointOf(pointId)?: continue
            //计算此时线段到此点的距离，如果距离大于可旋转半径，则说明这个点可释放
            val distance = PointHelper.getPoint2PathDistance(posX, posY, dstX, dstY, pt.x, pt.y)
            if(distance >= safeRadius){
                pointList.add(pointId)
            }
        }
        return pointList
    }
    //搜索附近非法的点
    fun busypoints(robot: SmartAgv2403) = run {
        // Busy points are gathered over the robots that friendsof returns for this robot's scene
        // and id.
        val fl = RobotLsmService.friendsof(robot.info.sceneId, robot.robotId)
        busyPointsOfFriends(robot, fl)
    }

    fun busyPointsOfFriends(robot: SmartAgv2403, fl: List<SmartAgv2403>) =
        run {
            // A set removes duplicate ids that come from the several sources added below.
            val busypointset = mutableSetOf<Long>()
            val scene = robot.scenemodel()
            for (friend in fl) {
                // A null position falls back to PointModel.gEmptyPoint, and only a non-empty
                // position is added.
                val srcpos = friend.pos() ?: PointModel.gEmptyPoint
                when (srcpos.isNotEmpty()) {
                    true -> {
                        busypointset.add(srcpos.pointId)
                    }
                    else -> {}
                }


                var dstpointlist = friend.plannedPathList()
                    .map { it.dst.pointId }
                when(dstpointlist.isEmpty()) {
                    true -> {}
                    else -> {
                        //如果src也在dstList 中，则只保留从src开始到末尾的部分
                        val i = dstpointlist.indexOf(srcpos.pointId)
                        when(i<0) {
                            true->{}
                            else->{
                                dstpointlist = dstpointlist.subList(i, dstpointlist.size)
                            }
                        }
                        busypointset.addAll(dstpointlist)
                    }
                }
                val it = friend.destPoint()
                when (it.isNotEmpty()) {
                    true -> {
                        busypointset.add(it.pointId)
                    }
                    else -> {}
                }

                // The task destination counts only when it is an ordinary point or a charging,
                // parking or replacing area.
                val model = scene.pointOf(friend.task().dstlocid)
                if (model != null) {
                    if (model.isNotEmpty()) {
                        when (model.modelcode) {
                            PointModelCode.point, PointModelCode.chargingarea, PointModelCode.parkingarea, PointModelCode.replacingarea -> busypointset.add(model.pointId)
                            else -> {}
                        }
                    }
                }
                val ls = getBizGoals(friend)
                busypointset.addAll(ls)
            }
            // Ids that have no point in the scene are dropped from the result.
            busypointset.mapNotNull {
                robot.scenemodel().pointOf(it)
            }
        }

    fun issafe2pointlist(pt: PointModel, pl: List<PointModel>, maxradius: Double) =
        run {
            // A point that is in the list is never safe. Otherwise it must be at least twice
            // maxradius from every listed point, and an empty list yields true.
            val res = when (pl.none { it.pointId == pt.pointId }){
                true ->pl.all{PointHelper.getPoint2PointDistance(it.x,it.y,pt.x,pt.y)>=maxradius*2}
                else ->false
            }
            res
        }

    //最近几条目标记录都指向同一目标且最后一条未过期时，视为该目标被占用
    fun getBizGoals(robot: SmartAgv2403): List<Long> =
        run {
            val goallogsobj = robot.getInternalProperty("goallogs")
            when {
                goallogsobj == null -> emptyList<Long>()
                // A missing goal log, or one that is not a SizeLimitedLinkedQueue, means there is
                // no biz goal.
                goallogsobj !is SizeLimitedLinkedQueue<*> -> emptyList()
                else -> {
                    val minHitsMillis = 5_000L
                    val minHitsThreshhold = 3
                    val gq =
                        goallogsobj.queue().toList()
                            .takeLast(minHitsThreshhold)
                    when (gq.size < minHitsThreshhold) {
                        true -> emptyList()
                        else -> {
                            val g = gq.lastOrNull()
                            when {
                                g == null -> emptyList()
                                g !is GoalLog || g.expired(minHitsMillis) -> emptyList()
                                gq.any { !(it is GoalLog && it.goalid == g.goalid) } -> emptyList()
                                else -> listOf(g.goalid)
                            }
                        }
                    }
                }
            }
        }

    fun getWeightMapByFriendsPosition(robotId: Long, scene: SceneModel, weight: Double): Map<Long, Double> {
        // Only the first Rule95 entry for the scene is used; with no entry, no weights are
        // returned.
        val position = Rule95PathWeightByPosition.cachedlist.bysceneid(scene.sceneid).firstOrNull() ?: return emptyMap()

        val map = mutableMapOf<Long, Double>()
        val fl =
            RobotLsmService.friendsof(scene.sceneid, robotId).filter { it.ismoving() == false }.mapNotNull { it.pos() }
                .flatMap { it.leavingPathList }
        fl.forEach { map[it.longkey] = position.weight }
        return map
    }

    fun getPriorityByDistance(scene: SceneModel, x0: Double, y0: Double, dst: PointModel?): String {
        val dst = dst ?: return gDefaultDistancePriority
        if (dst.isEmpty()) return gDefaultDistancePriority
        val list = Rule96EnableDistancePriority.cachedlist.bysceneid(scene.sceneid)
        // The distance priority applies only when at least one Rule96 entry for the scene is
        // enabled.
        if (list.none { it.enabled }) {
            return gDefaultDistancePriority
        } else {
            //距离限制在0到999.9之间
            val distance = PointHelper.getManhattanDistance(x0, y0, dst.x, dst.y).coerceIn(0.0, 999.9);
            // The zero-padded width of five keeps string order equal to numeric order. For
            // example, a Manhattan distance of 7.0 from (0,0) to (3,4) gives "007.0", and anything
            // clamped to 999.9 matches the default.
            return "%05.1f".format(distance)
        }
    }
}
