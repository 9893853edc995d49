/*
 * When a robot fails to lock points around a position inside a configured avoid-turning area, this
 * service asks the robots blocking it to move aside. run() raises "afterRun" once, and the hook
 * method subscribes onFailedLockingCirclePoint to AfterFailedLockingCirclePointEvent. The handler
 * checks the rule area, a per-robot retry limit and whether every blocker can be moved. It then
 * searches, for each blocker, both ways along that blocker's heading for a dodge point. Only when
 * every blocker has such a point does it record the attempt in trylogs and send all of them off.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule100

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.AfterFailedLockingCirclePointEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.strings.DoubleExtension
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

//主动避让
object Rule100ForceAvoidTurningService : Runnable {
    //#region eventing

    fun raise(e: String, vararg args: Any): Unit = EventHelper.raise(this, e, *args)
    //#endregion

    //#region loging

    fun log(robotid: Long, method: String, msg: Any?) =
        InfluxLogger.log(InfluxTable.robot, robotid, this.javaClass.simpleName, method, msg)

    /**
     * Guards run() so "afterRun" is raised at most once per process.
     */
    private val runflag = AtomicBoolean(false)
    /**
     * Holds the last avoid attempt per blocked robot id; entries vanish ten minutes after being
     * written, so the retry limit never outlasts that.
     */
    private val trylogs: Cache<Long, MoveLog> =
        CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build()
    //#endregion

    //#region runnable

    override fun run() {
        // compareAndSet lets only the first caller pass, even when calls are concurrent.
        if (!runflag.compareAndSet(false, true)) return
        raise("afterRun")
    }

    //#endregion

    //#region hooks

    fun afterRunThen_100_toHookEvents() {
        EventBusService.hook(AfterFailedLockingCirclePointEvent::class) {
            this.onFailedLockingCirclePoint(it)
        }
    }

    //#endregion

    //#region event handlers

    fun onFailedLockingCirclePoint(e: AfterFailedLockingCirclePointEvent) {
        val robot = e.robot
        val scene = robot.scenemodel()
        val pos = robot.pos() ?: return
        // Uses the first rule of the scene whose area covers the failed position; with no such
        // rule nothing happens.
        val turning = Rule100ForceAvoidTurning.cachedRules
            .bysceneid(scene.sceneid)
            .firstOrNull {
                it.area.covers(e.position.x, e.position.y)
            } ?: return

        //时间限制
        val trylog = this.trylogs.getIfPresent(robot.robotId)
        // Skips only a repeat from the same point within min_retry_seconds; once the robot stands
        // on another point it may retry at once.
        if (trylog != null && trylog.pointId == pos.pointId && !trylog.expired(turning.min_retry_seconds)) {
            logFailedLocking(e, "return frequency limited")
            return
        }

        val blockers = e.blockers
        if (blockers.isEmpty()) {
            logFailedLocking(e, "return blockers.isEmpty")
            return
        }
        // Blockers that RobotLsmService does not return are dropped.
        val fiends = blockers.mapNotNull { RobotLsmService.get(it) }
        if (fiends.isEmpty()) {
            logFailedLocking(e, "return fiends.isEmpty")
            return
        }

        // For each friend, all three conditions are evaluated and logged before they are combined;
        // all stops at the first friend that fails, so later friends are not logged.
        if (!fiends.all {
                listOf(
                    it.isChasIdle(),
                    it.priority() > robot.priority(),
                    turning.area.covers(it.posx(), it.posy())
                ).also { bl ->
                    logFailedLocking(e, "friend ${it.robotId}: $bl")
                }.all { it }
            }) {
            logFailedLocking(e, "return not fiends.all avoidable")
            return
        }

        //search point
        val maxMeters = turning.max_search_meters //范围
        // Target points must lie farther from the blocked robot's position than twice its maximum
        // radius.
        val minMeters = robot.info.maxradius() * 2 //锁行轨线不能离机器太近
        val dstWeights = mutableListOf<PointWeight>()
        for (friend in fiends) {

            //直线方向各查找一次
            val angle1 = PointHelper.normalize_degree_180(friend.chasangle())
            // Searches both ways along the friend's heading, e.g. a heading of 30 gives 30 and
            // -150.
            val angle2 = PointHelper.normalize_degree_180(angle1 + 180)
            // Keeps whichever direction yields the lower accumulated path weight.
            val weight = listOf(
                getNearestLockablePoint(friend, pos, angle1, minMeters, maxMeters),
                getNearestLockablePoint(friend, pos, angle2, minMeters, maxMeters)
            ).filterNotNull().minByOrNull { it.weight }
            // A single friend without a point aborts the whole action, so no friend moves and no
            // attempt is recorded.
            if (weight == null) {
                logFailedLocking(e, "return friend ${friend.robotId} has none avoidable point")
                return
            }
            dstWeights += weight
        }

        //限制触发频率, 每位置触发一次
        this.trylogs.put(robot.robotId, MoveLog(robot.robotId, pos.pointId))

        //move fiends
        for (weight in dstWeights) {
            toMoveFriend(robot, weight.robot, weight)
        }
    }



    //#endregion

    //#region methods

    fun toMoveFriend(robot: SmartAgv2403, friend: SmartAgv2403, dst: PointWeight) {
        logToMoveFriend(robot, friend, dst, "begin")
        // A friend without a position is skipped after the begin log.
        val from = friend.pos() ?: return
        val path = PathListModel(dst.pathList)
        friend.setTargetPath(from, dst.point, path, false, false)
        friend.tryChasMove()
    }

    /**
     * Runs a FIFO breadth-first search from the friend's point along leaving paths whose angle
     * lies within maxAngleMiss of the given direction. It returns the first queued point that has
     * dodgeflag, weight within the limit, enough distance from the blocked robot and a lockable
     * shape; that is the fewest-hop match, not necessarily the lightest.
     */
    fun getNearestLockablePoint(robot: SmartAgv2403, from: PointModel, angle: Double, minSafeMeters: Double, maxSearchMeters: Double): PointWeight? {
        val pos = robot.pos() ?: return null
        val maxAngleMiss = robot.scenemodel().info.maxAngleMiss
        val que = LinkedList<PointWeight>()
        que.add(PointWeight(robot, pos, 0.0).also {
            it.pointList.add(pos)
        })
        while (que.isNotEmpty()) {
            val current = que.poll()
            val point = current.point
            if (point.dodgeflag
                && current.weight <= maxSearchMeters
                && PointHelper.getPoint2PointDistance(from, point) > minSafeMeters
                && isPathLockabe(robot, point)
            ) return current
            for (path in point.leavingPathList) {
                if (!(abs(PointHelper.getInterAngle(angle, path.angle)) <= maxAngleMiss)) continue
                // Each child copies its parent's point and path lists, so every queue entry
                // carries its full route from the start.
                val weight = PointWeight(robot, path.dst, path.weight + current.weight).also {
                    it.pointList.addAll(current.pointList)
                    it.pointList.add(path.dst)
                    it.pathList.addAll(current.pathList)
                    it.pathList.add(path)
                }
                que.add(weight)
            }
        }
        return null
    }

    /**
     * True when the robot's shape along the path to the point can be collision-locked.
     */
    fun isPathLockabe(robot: SmartAgv2403, to: PointModel): Boolean {
        val shape = robot.shape_by_path(to)
        return robot.collisionlockable(shape)
    }

    //#endregion

    //#region models

    data class PointWeight(
        val robot: SmartAgv2403,
        val point: PointModel,
        val weight: Double,
        val pointList: MutableList<PointModel> = ArrayList(),
        val pathList: MutableList<PathModel> = ArrayList()
    )
    //#endregion

    //#region loging

    private fun logFailedLocking(e: AfterFailedLockingCirclePointEvent, msg: Any?) {
        log(e.robot.robotId, "onFailedLocking", msg)
    }

    /**
     * The method field carries the friend id and the target point with coordinates at three
     * decimals.
     */
    private fun logToMoveFriend(robot: SmartAgv2403, friend: SmartAgv2403, dst: PointWeight, msg: Any?) {
        log(
            robot.robotId,
            with(DoubleExtension) {
                "toMoveFriend ${friend.robotId} to ${dst.point.pointId}@(${dst.point.x.format(3)},${dst.point.y.format(3)})"
            },
            msg
        )
    }

    //#endregion
}
