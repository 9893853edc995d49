/*
 * Replaces a failed planning goal for a robot with a waiting-zone point or a parking point. run()
 * must be called once to hook both planning-failure events. The after-failure handler records each
 * failed goal on the robot. The before-failure handler filters candidate points against recent
 * failures, friends' business roads, safety distance and jammed roads, ranks them, and writes the
 * pick back into the event. Failed goals are stored on the robot, and park logs are kept in a
 * cache keyed by robot id.
 */
package com.galsatec.agvserver.server.staticrules.rule44

import com.galsatec.agvserver.server.autoparking.AutoParkingHelper
import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.GoalLevel
import com.galsatec.agvserver.server.constant.PointModelCode
import com.galsatec.agvserver.server.constant.TaskPriorityCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.AfterPlanningFailedEvent
import com.galsatec.agvserver.server.event.BeforePlanningFailedEvent
import com.galsatec.agvserver.server.jammedaisle.JammedAislePlanningService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.Roadway
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.RobotHelper
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.rcs.service.zonepool.ZonePoolingService
import com.galsatec.agvserver.server.staticrules.rules.Rule44WaitingZone
import com.galsatec.agvserver.server.staticrules.rules.Rule64RoadwayList
import com.galsatec.common.eventing.EventHelper
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

object Rule44WaitingZoneHelper : Runnable {
    /**
     * compareAndSet lets only the first run() register the hooks, so repeated or concurrent calls
     * never hook the handlers twice.
     */
    private val runflag = AtomicBoolean(false)
    /**
     * Keeps a queue of park logs for each robot id, each queue created with 128 as its limit. An
     * entry is dropped after one hour without being read or written.
     */
    val parklogs: Cache<Long, SizeLimitedQueue<ParkLog>> = CacheBuilder.newBuilder()
        .expireAfterAccess(1, TimeUnit.HOURS)
        .build<Long, SizeLimitedQueue<ParkLog>>()

    /**
     * Every log line goes to the robot table under this object's simple class name, with the
     * caller supplying the method label.
     */
    private fun info(robotid: Long, method: String, msg: Any? = "called") =
        InfluxLogger.log(
            InfluxTable.robot,
            robotid,
            javaClass.simpleName,
            method,
            msg,
        )

    /**
     * Raises the named event with this object as the source.
     */
    fun raise(
        e: String,
        vararg args: Any,
    ) {
        EventHelper.raise(this, e, *args)
    }

    /**
     * The before-failure handler is hooked at priority 44.0. The after-failure handler uses the
     * hook's default priority.
     */
    override fun run() {
        if (!runflag.compareAndSet(false, true)) return

        EventBusService.hook(
            BeforePlanningFailedEvent::class, priority = 44.0, this::handleBeforePlanningFailed
        )
        EventBusService.hook(
            AfterPlanningFailedEvent::class, this::handleAfterPlanningFailedEvent
        )
    }

    /**
     * The queue lives on the robot under a key built from this class's simple name, and is created
     * with a limit of 128 on first access.
     */
    fun getFailedGoals(robot: SmartAgv2403): SizeLimitedQueue<FailedGoal> =
        robot.require("${this::class.java.simpleName}.FailedGoals") { SizeLimitedQueue(128) }

    /**
     * Stores the failed goal's point id so that, until the entry expires,
     * handleBeforePlanningFailed will not offer that point again.
     */
    fun handleAfterPlanningFailedEvent(e: AfterPlanningFailedEvent) {
        logAfterPlanningFailed(e, "goal=${e.goal}")
        getFailedGoals(e.robot).push(FailedGoal(e.robot.robotId, e.goal.pointId))
    }

    /**
     * Creates an empty queue for a robot id the cache has not seen, or has evicted.
     */
    fun getParkLogs(robotid: Long): SizeLimitedQueue<ParkLog> =
        parklogs.get(robotid) { SizeLimitedQueue(128) }

    /**
     * Skips the push when the newest entry is unexpired and has the same goal, so repeated reports
     * of one park add a single entry. An expired tail or a different goal adds a new entry.
     */
    fun addParkLog(robotid: Long, goal: Long) {
        val q = getParkLogs(robotid)
        val tail = q.tail()
        if (tail != null && !tail.expired() && tail.goal == goal) return
        q.push(ParkLog(robotid, goal))
    }

    /**
     * Returns goals of unexpired entries in queue order. The list can still hold repeats, for
     * example when goals alternate A, B, A.
     */
    fun getFailedParks(robotid: Long): List<Long> {
        val q = getParkLogs(robotid)
        return q.filter { !it.expired() }.map { it.goal }
    }

    /**
     * Returns false for an empty roadway list.
     */
    fun isInsideJammedRoad(jammedroads: List<Roadway>, pt: PointModel): Boolean {
        return jammedroads.any { it.hit(pt) }
    }

    /**
     * 过滤出安全的点:
     *  1. 点必须不在好友的radar内（距离>(chas+radar)）
     *  2. 点必须不在累积堵塞道路里面
     */
    fun filterSafePoints(
        pl: List<PointModel>,
        robot: SmartAgv2403,
        friendList: List<SmartAgv2403>,
        jammedRoads: List<Roadway>
    ): List<PointModel> {
        // Friends without a position are skipped. A point must not be a friend's busy point, and
        // must lie strictly farther than chas+radar from every busy point and every friend
        // position. For example, with chas 1.0 and radar 0.5, a point at distance 1.5 is dropped
        // and one at 1.6 is kept.
        val friendPosList = friendList.mapNotNull { it.pos() }
        val busyPointList = RobotHelper.busyPointsOfFriends(robot, friendList)
        val busyPointSet = busyPointList.map { it.pointId }.toSet()
        val chasLength = robot.info.chasLength
        val radarLength = robot.info.radarLength
        return pl
            .filter { !busyPointSet.contains(it.pointId) }
            .filter { p ->
                busyPointList.all { bizp ->
                    PointHelper.getPoint2PointDistance(p, bizp) > (chasLength + radarLength)
                }
            }
            .filter { p ->
                friendPosList.all { fp ->
                    PointHelper.getPoint2PointDistance(p, fp) > (chasLength + radarLength)
                }
            }
            .filter { !isInsideJammedRoad(jammedRoads, it) }
    }
    /**
     * Leaves the event untouched when the robot has no position. Otherwise it tries matching
     * waiting-zone rules and then falls back to free parking zones. On success it sets the
     * optional goal and priority and clears goal blocking.
     */
    fun handleBeforePlanningFailed(e: BeforePlanningFailedEvent) {
        logBeforePlanningFailed(e, "goal=${e.goal}")
        // 已进入等待区的车辆,在找不到目标点的情况下,看一下等待区玩不玩得转
        // 可能1:goal在等待区内, 也就是agv已经在做等待区的移动,这时怎么安排,要看rule44
        // 可能2:goal在等待区外, 这时需要把他送入等待区的最佳位置, 也看rule44
        // !! 要处理会车
        val robot = e.robot
        val scene = robot.scenemodel()
        val goal = e.goal

        val pos = robot.pos() // agv需要在工控机上定位才能走, 所以pos不应该为空
        if (pos == null) {
            return
        }

        val jammedRoads = JammedAislePlanningService.getJammedRoads(robot)

        // Without a plan result no points count as visited, which disables the visited-first
        // ordering below.
        val visitedpoints = e.planresult?.visitedpoints ?: emptySet<Long>()
        val failedgoals = getFailedGoals(e.robot)
            .filter { !it.expired() }
            .map { it.goal }
            .toSet()
        // The robot's current point is kept out of the failed parks so it can still be chosen.
        val failedparks = getFailedParks(e.robot.robotId)
            .filter { it != pos.pointId }
            .toSet()
        // Goals of friends that do not resolve to a scene point are dropped. These points decide
        // which roads count as business roads.
        val bizgoals = RobotLsmService
            .friendsof(e.robot.info.sceneId, e.robot.robotId)
            .map { RobotHelper.getBizGoals(it) }
            .flatten()
            .mapNotNull { scene.pointOf(it) }
        logBeforePlanningFailed(e, "failed_goals=${failedgoals} failed_parks=${failedparks} friends.bizgl=${bizgoals.map { it.pointId }}")
        // This unfiltered friend list is used by the parking fallback. Waiting-zone rules narrow
        // it per rule.
        val friendList = RobotLsmService.friendsof(robot.info.sceneId, robot.robotId)
        val roadlist = Rule64RoadwayList.cachedlist.bysceneid(scene.info.sceneId)

        // Only Default and SecondGoal levels try waiting zones. Every other level goes straight to
        // the parking fallback.
        when (e.goallevel) {
            GoalLevel.Default, GoalLevel.SecondGoal -> {
                val ruleSet = Rule44WaitingZone.cachedlist
                    .bysceneid(scene.info.sceneId)
                    .flatMap { it.rulelist }
                // Rules are tried in list order, and the first one whose goal and position both
                // match and that leaves a candidate wins.
                for (rule in ruleSet) {
                    if (!rule.isGoalMatches(goal.x, goal.y)) continue
                    if (!rule.isPositionMatches(pos.x, pos.y)) continue
                    logBeforePlanningFailed(e, "rule=${rule.name}")
                    // 过滤掉同业务的好友
                    // 优先走不造成blocking的点
                    // 走过的路径上的停车点优先
                    val filteredFriendList = friendList
                        .filter { !rule.isBizMatches(it.task().bizflag) }
                    val modelId = robot.info.modelId
                    val pl1 = scene.pointMap.values
                        .filter { rule.covers(it.x, it.y) }
                        .filter { it.isVehicleTypeCompatible(modelId) }
                    // Drops unexpired failed goals and recent failed parks.
                    val pl2 = pl1
                        .filter { !failedgoals.contains(it.pointId) }
                        .filter { !failedparks.contains(it.pointId) }
                    // 避让业务车辆的过道
                    val pl3 = pl2.filter {
                        // When skipbusyroad is off, no point is removed for lying on a business
                        // road.
                        if (!rule.skipbusyroad) {
                            return@filter true
                        }
                        val brd = isPointInBizRoad(roadlist, it, bizgoals)
                        if (brd) {
                            return@filter false
                        }
                        return@filter true
                    }
                    val xd = rule.xdesc
                    val xf = rule.xfirst
                    val yd = rule.ydesc
                    // The first key ranks visited points (1) before unvisited ones (2), or ties
                    // all at 0 when nothing is visited. The second key scales the leading axis by
                    // 1000 and negates descending axes. With xfirst true, xdesc false and ydesc
                    // true, (1,9) scores 1000-9=991 and sorts before (2,5) at 2000-5=1995.
                    val comparator =
                        compareBy<PointModel> { p ->
                            if (visitedpoints.isEmpty()) {
                                0
                            } else if (visitedpoints.contains(p.pointId)) {
                                1
                            } else {
                                2
                            }
                        }.thenBy {
                            val weightx = (if (xd) -it.x else it.x) * (if (xf) 1000 else 1)
                            val weighty = (if (yd) -it.y else it.y) * (if (xf) 1 else 1000)
                            weightx + weighty
                        }
                    val pl = filterSafePoints(
                        pl3,
                        robot,
                        filteredFriendList,
                        jammedRoads
                    )
                        .sortedWith(comparator)
                    logBeforePlanningFailed(
                        e, "pl1=${pl1.size} pl2=${pl2.size} pl3=${pl3.size} pl4=${pl.size}:${pl.map { it.pointId }}"
                    )
                    // Switching the level to WaitingZone records that the substitute came from a
                    // rule, and the rule's priority is passed on.
                    if (pl.isNotEmpty()) {
                        val park = pl.first()
                        e.optionalgoal = park
                        e.optionalpriority = rule.priority
                        e.obstaclesEvent.goalblocking = false
                        e.goallevel = GoalLevel.WaitingZone
                        logBeforePlanningFailed(e, "return rule44 ${rule.name} optional-goal=${e.optionalgoal}")
                        return
                    }
                }
            }

            else -> {
            }
        }

        // 找不到规则匹配出来可以接受的点,重新安排停车点
        e.goallevel = GoalLevel.ParkingZone
        // The level is already ParkingZone here and stays so even if no point is found.
        val zm = ZonePoolingService.ofscene(scene, PointModelCode.parkingarea)
        val zones = zm.freezonelist(robot.robotId).mapNotNull { scene.pointOf(it) }
        val pl = AutoParkingHelper.filterParkableZone(robot, zones)
            .filter { !failedparks.contains(it.pointId) }
            .filter {
                // Points without an incoming path are rejected. Otherwise the angle of the first
                // incoming path decides whether the point is a good park.
                val model1 = it.comingPathList.firstOrNull()
                model1 != null && AutoParkingHelper.isNiceParkingPoint(robot, it, model1.angle)
            }
        // 看一下有没有走过的点, 优选原样
        // 没有的话就算了 全都可以
        val visitedlist = pl.filter { visitedpoints.isEmpty() || visitedpoints.contains(it.pointId) }
        // Falls back to the whole list when no candidate was visited. When nothing at all was
        // visited, visitedlist already equals pl.
        val parklist = if (visitedlist.isEmpty()) pl else visitedlist
        // 随意停车, 安全第一
        val safelist = filterSafePoints(
            parklist, robot, friendList, jammedRoads
        )
            // 停到最近的停车点算了
            .sortedBy { PointHelper.getPoint2PointDistance(it, pos) }
        // The nearest safe point to the robot's position is used, at the lower task priority.
        if (safelist.isNotEmpty()) {
            val park = safelist.first()
            e.optionalgoal = park
            e.optionalpriority = TaskPriorityCode.lower.code
            e.obstaclesEvent.goalblocking = false
            logBeforePlanningFailed(e, "return parking to ${e.optionalgoal}")
            return
        }
        // The event keeps its original optional goal, and only the level has changed.
        logBeforePlanningFailed(e, "WARNING no parkable point")
    }

    /**
     * 判断点pt是否在道路里面, 并且距离gset中的任意1个点处于同一条线
     */
    fun isPointInBizRoad(
        roadlist: List<Rule64RoadwayList>,
        pt: PointModel, gset: List<PointModel>
    ): Boolean {
        // A roadway hit of exactly 0.0 for pt is treated as a miss. pt counts as on a business
        // road when any goal's hit on the same roadway is within 0.1 of pt's hit, for example 3.05
        // and 3.12. X roadways are checked before Y roadways.
        if (roadlist.isEmpty()) return false

        val xroads = roadlist.flatMap { it.xlist }
        val xhit = xroads.any { x ->
            val x1 = x.hit(pt.x, pt.y)
            if (x1 == 0.0) {
                return@any false
            }
            gset.any { g ->
                x.hit(g.x, g.y).isNear(x1)
            }
        }
        if (xhit) {
            return true
        }
        val yroads = roadlist.flatMap { it.ylist }
        return yroads.any { y ->
            val y1 = y.hit(pt.x, pt.y)
            if (y1 == 0.0) {
                return@any false
            }
            gset.any { g ->
                y.hit(g.x, g.y).isNear(y1)
            }
        }
    }

    /**
     * Both wrappers pin the method label to the handler that logs.
     */
    private fun logAfterPlanningFailed(e: AfterPlanningFailedEvent, msg: Any?) {
        info(e.robot.robotId, "handleAfterPlanningFailedEvent", msg)
    }

    private fun logBeforePlanningFailed(e: BeforePlanningFailedEvent, msg: Any?) {
        info(e.robot.robotId, "handleBeforePlanningFailed", msg)
    }
}

/**
 * The tolerance is inclusive, so a difference of 0.07 is near and 0.2 is not.
 */
private fun Double.isNear(b: Double): Boolean {
    return abs(this - b) <= 0.1
}
