/*
 * Keeps a heading lock for each configured x or y roadway so that robots sharing a roadway travel
 * along it in one direction. After a successful plan, handleAfterPlanningSuccessEvent takes the
 * angle of the first planned path running along each roadway and stores it in an AngleLock,
 * registering the robot as a user with a validator closure. Before locked paths are filtered,
 * handleBeforeFilteringLockedPathsEvent adds the keys of roadway paths that disagree with the
 * locked heading, but only when other valid users hold the lock. The handlers run only after
 * afterRunThen_100_toHookEvents has hooked them, and only for scenes where enabled returns true.
 */
package com.galsatec.agvserver.server.staticrules.rule48

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.AfterPlanningSuccessEvent
import com.galsatec.agvserver.server.event.BeforeApplyXRoadwayAngleEvent
import com.galsatec.agvserver.server.event.BeforeApplyYRoadwayAngleEvent
import com.galsatec.agvserver.server.event.BeforeFilteringLockedPathsEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.staticrules.rules.Rule48FirstOneLockRoadwayDir
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.strings.DoubleExtension
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * As a singleton object, the two Guava caches below are shared by every scene, rule and robot
 * handled by this process.
 */
object RoadwayOrientationService: ServiceBase() {
    /**
     * Writes to the robot table of the Influx logger, tagged with this class's simple name and the
     * calling method.
     */
    private fun log(robotid: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotid, javaClass.simpleName, method, msg)
    }

    /**
     * Until this runs, neither handler receives events, so no lock is ever set or applied.
     */
    fun afterRunThen_100_toHookEvents() {
        EventBusService. hook(BeforeFilteringLockedPathsEvent::class, ::handleBeforeFilteringLockedPathsEvent)
        EventBusService. hook(AfterPlanningSuccessEvent::class, ::handleAfterPlanningSuccessEvent)
    }

    /**
     * 每条x/y车道的朝向锁
     * 以每条x/y车道为key所锁定的角度, 一旦使用某x/y车道后该角度朝向后, 就只能用该角度
     */
    private val gAncelCaches = CacheBuilder. newBuilder()
        .expireAfterAccess(4, TimeUnit.HOURS)
        .build<String, Cache<String, AngleLock>>()

    /**
     * Returns the lock cache for one scene and lock duration, creating it on first request. For
     * example, scene 3 with 60 seconds uses the key "scene=3,seconds=60", and its locks expire 60
     * seconds after they are written. Rules in one scene with different angle_lock_seconds get
     * separate caches, and an outer entry left unused for 4 hours is dropped together with its
     * locks.
     */
    fun getAngleCache(sceneId: Long, seconds: Long): Cache<String, AngleLock> {
        val key = "scene=${sceneId},seconds=${seconds}"

        return gAncelCaches. get(key) {
            CacheBuilder. newBuilder()
                .expireAfterWrite(seconds, TimeUnit.SECONDS)
                .build<String, AngleLock>()
        }
    }
    //场景是否启用车道朝向锁
    fun enabled(sceneid: Long): Boolean {
        // A scene with no Rule48 entries yields false.
        return Rule48FirstOneLockRoadwayDir.cachedlist. bysceneid(sceneid).any{ it.enable_orientation_service }
    }

    /**
     * 比较两个角度值, 允许最大夹角误差
     */
    fun angle_equal(a1: Double, a2: Double): Boolean {
        // The tolerance is in degrees and is compared against the absolute value, so the sign
        // returned by getInterAngle does not matter.
        val MAX_ANGLE_MISS = 10.0 // 最大夹角误差
        return abs(PointHelper.getInterAngle(a1, a2)) <= MAX_ANGLE_MISS
    }
    fun angle_not_equal(a1: Double, a2: Double): Boolean {
        return !angle_equal(a1, a2)
    }
    //车道的唯一标识
    fun roadkey(scene: SceneModel, road: String): String = "s=${scene.handle},r=${road}"
    //车道名称
    fun xname(x: Double, y0: Double, y1: Double): String = "x=${DoubleExtension.format(x,2)},y=${DoubleExtension.format(y0,2)}..${DoubleExtension.format(y1,2)}"
    /**
     * Coordinates are formatted to two decimals, so bounds that differ only beyond the second
     * decimal give the same name, and therefore share one cache key and one lock.
     */
    fun yname(y: Double, x0: Double, x1: Double): String = "y=${DoubleExtension.format(y,2)},x=${DoubleExtension.format(x0,2)}..${DoubleExtension.format(x1,2)}"

    /**
     * 标准化坐标系统 角度与位移一律以 x轴正向为0, y正向为90度 来处理
     */
    //车线: 0, 180或360度左右
    fun isXRoad(angle: Double): Boolean {
        // Normalizing first lets negative or over-360 angles match. The bands are inclusive, so 10
        // and 350 both count as x direction, while 45 matches neither.
        val a0 = PointHelper. normalize_degree_0to360(angle)
        return (a0 in 0.0.. 10.0) || (a0 in 170.0 .. 190.0) || (a0 in 350.0.. 360.0)
    }

    fun isYRoad(angle: Double): Boolean {
        val a0 = PointHelper. normalize_degree_0to360(angle)
        // Only the inclusive bands around 90 and 270 count, so isXRoad and isYRoad never both
        // accept the same normalized angle.
        return (a0 in 80.0.. 100.0) || (a0 in 260.0 .. 280.0)
    }

    //x车道: 端点落在该x坐标上且y在y0..y1之间, 方向为y向(80-100或260-280度)的路径
    private val cachedRoadwayPath = CacheBuilder.newBuilder()
        .expireAfterAccess(4, TimeUnit.HOURS)
        .build<String, List<PathModel>>()
    /**
     * An x roadway is the vertical line at x, so its paths are the ones running in the y
     * direction. The list is built from scene.pathList only on a cache miss, and it is then reused
     * until it goes 4 hours without access.
     */
    fun pathListByXRoadway(scene: SceneModel, x: Double, y0: Double, y1: Double): List<PathModel> {
        val roadname = xname(x, y0, y1)
        return cachedRoadwayPath. get(roadkey(scene, roadname)) {
            scene. pathList
                .filter{ hitx(it.src, x, y0, y1) || hitx(it.dst, x, y0, y1) }
                .filter{ isYRoad(it.angle) }
        } ?: listOf()
    }
    //y车道: 端点落在该y坐标上且x在x0..x1之间, 方向为x向(0-10, 170-190或350-360度)的路径
    fun pathListByYRoadway(scene: SceneModel, y: Double, x0: Double, x1: Double): List<PathModel> {
        // Shares cachedRoadwayPath with the x variant. Keys cannot collide because yname starts
        // with "y=" and xname with "x=".
        val roadname = yname(y, x0, x1)
        return cachedRoadwayPath. get(roadkey(scene, roadname)) {
            scene. pathList
                .filter{ hity(it.src, y, x0, x1) || hity(it.dst, y, x0, x1) }
                .filter{ isXRoad(it.angle) }
        } ?: listOf()
    }

    fun hitx(point: PointModel, x: Double, y0: Double, y1: Double): Boolean {
        val y = point.y
        // The bounds are inclusive and assume y0 <= y1; with reversed bounds, no point matches.
        if (y !in y0..y1) return false

        val MAX_MISS = 0.1// 允许的坐标误差
        // For example, a point at x 10.05 hits the roadway at x 10.0, while a point at 10.2 does
        // not.
        if (abs(x - point.x)> MAX_MISS) return false

        return true
    }

    fun hity(point: PointModel, y: Double, x0: Double, x1: Double): Boolean {
        val x = point.x
        // Mirror of hitx: x must lie within x0..x1 inclusive, and y must be within 0.1 of the
        // roadway.
        if (x !in x0..x1) return false

        val MAX_MISS = 0.1// 允许的坐标误差
        if (abs(y - point.y)> MAX_MISS) return false

        return true
    }

    /**
     * 角度锁
     */
    data class AngleLock(
        val roadway: String,
        @Volatile var angle: Double,//车道的朝向
        val users: MutableMap<Long, AngleUser> = ConcurrentHashMap()//使用该车道的机器人
    ) {
        //获取robotid以外的用户
        fun getFriendUsers(robotid: Long = 0): List<AngleUser> {
            //清除已失效的用户
            val dellist = users.filter{ it.value.validator() == false}.map{ it.key }
            // Pruning mutates the shared users map, so every call, including the one from
            // infostring, removes users whose validator now returns false.
            for (del in dellist) {
                users.remove(del)
            }
            // With the default of 0, all remaining valid users are returned, provided that no
            // robot uses id 0.
            return users.filter { it.key != robotid }.map{ it.value }
        }

        fun infostring(): String {
            // Calling getFriendUsers here prunes expired users as a side effect of logging.
            return "roadway:$roadway, angle:${DoubleExtension.format(angle, 1)}, users:${users.keys}, friends:${getFriendUsers(0L).size}"
        }
    }
    /**
     * 车道的用户
     */
    data class AngleUser(
        val robotid: Long,
        val validator: () -> Boolean
    )

    //回调: 锁定与车道朝向不符的路径
    fun handleBeforeFilteringLockedPathsEvent(e: BeforeFilteringLockedPathsEvent) {
        val robot = e.robot
        val scene = robot.scenemodel()
        val robotid = robot.robotId
        /**
         * The scene check comes before any cache work, so disabled scenes never create caches.
         */
        if (! enabled(scene.info.sceneId)) return

        /**
         * Path keys from every rule and roadway are gathered here and merged into the event once
         * at the end.
         */
        val lockedset = mutableSetOf<Long>()

        for (rule in Rule48FirstOneLockRoadwayDir.cachedlist. bysceneid(scene.info.sceneId)) {
            val cache = getAngleCache(scene. sceneid, rule.angle_lock_seconds)
            //X车道过滤
            for (xr in rule.xlist) {
                for (x in xr.xarray) {
                    val roadname = xname(x.toDouble(), xr.y0, xr.y1)
                    // getIfPresent does not create a lock, so a roadway no one has locked stays
                    // unrestricted.
                    val state = cache. getIfPresent(roadkey(scene, roadname))?: continue
                    val xevent = BeforeApplyXRoadwayAngleEvent(robot, x.toDouble(), xr.y0, xr.y1)
                    EventBusService. raise(xevent)
                    // A listener can cancel the event to exempt this robot from this roadway's
                    // lock.
                    if (xevent. cancelled == true) continue

                    // If no other valid robot holds the lock, nothing is blocked, so a robot alone
                    // on a roadway may plan against its own earlier heading.
                    if (state. getFriendUsers(robotid).isEmpty()) continue
                    //仅锁定角度不符合的路径
                    val pl = pathListByXRoadway(scene, x.toDouble(), xr.y0, xr.y1)
                        .filter { angle_not_equal(it.angle(), state.angle) }
                        .map { it.longkey }

                    if (pl.isNotEmpty()) {
                        logBeforeLocking(e, "xroad=$roadname locked=$pl")
                        lockedset.addAll(pl)
                    }
                }
            }
            //Y车道过滤
            for (yr in rule. ylist) {
                for (y in yr.yarray) {
                    val roadname = yname(y.toDouble(), yr.x0, yr.x1)
                    val state = cache. getIfPresent(roadkey(scene, roadname))?: continue
                    val yevent = BeforeApplyYRoadwayAngleEvent(robot, y.toDouble(), yr.x0, yr.x1)
                    EventBusService. raise(yevent)
                    if (yevent.cancelled == true) continue

                    // Same rule as for x roadways: the lock only bites while another valid robot
                    // uses the roadway.
                    if (state. getFriendUsers(robotid).isEmpty()) continue
                    //仅锁定角度不符合的路径
                    val pl = pathListByYRoadway(scene, y.toDouble(), yr.x0, yr.x1)
                        .filter { angle_not_equal(it.angle(), state.angle) }
                        .map { it.longkey }
                    if (pl.isNotEmpty()) {
                        logBeforeLocking(e, "yroad=$roadname locked=$pl")
                        lockedset.addAll(pl)
                    }
                }
            }
        }

        if (lockedset.isNotEmpty()) {
            // A new set is assigned as the union, leaving the earlier set object untouched.
            e.lockedpathset = e.lockedpathset + lockedset
        }
    }

    //设置车道锁
    fun handleAfterPlanningSuccessEvent(e: AfterPlanningSuccessEvent)
    {
        val pl = e. pathlist
        val robot = e.robot
        val scene = robot.scenemodel()
        val robotid = robot.robotId
        if (! enabled(scene.info.sceneId)) return

        for (rule in Rule48FirstOneLockRoadwayDir.cachedlist. bysceneid(scene.info.sceneId)) {
            val cache = getAngleCache(scene. sceneid, rule.angle_lock_seconds)
            //X车道加锁
            for (xr in rule.xlist) {
                for (x in xr.xarray) {
                    // Only the first planned path touching the roadway and running along it decides
                    // the heading this robot locks.
                    val path = pl.firstOrNull { (hitx(it.src, x.toDouble(), xr.y0, xr.y1) || hitx(it.dst, x.toDouble(), xr.y0, xr.y1)) && isYRoad(it.angle()) }
                    if (path != null) {
                        val angle = path.angle()
                        val roadname = xname(x.toDouble(), xr.y0, xr.y1)
                        // A lock created here takes this path's angle. Changing its angle or users
                        // later is not a cache write, so the lock still expires angle_lock_seconds
                        // after it was created.
                        cache.get(roadkey(scene, roadname)) { AngleLock(roadname, angle) }?. let {
                            // A differing heading drops every current user and adopts the new
                            // angle, so the most recent successful plan decides the direction.
                            if (angle_not_equal(it.angle, angle)) {
                                it.users.clear()
                                it.angle = angle
                            }
                            //领锁
                            if (!it.users.containsKey(robotid)) {
                                // The closure is re-evaluated on each getFriendUsers call; once
                                // xvalidate returns false, the robot is pruned and no longer
                                // counts as a user.
                                it.users.put(robotid, AngleUser(robotid, { xvalidate(robotid, x.toDouble(), xr.y0, xr.y1) }))
                                logAfterPlanning(e, "add r=$robotid w=$roadname a=${DoubleExtension.format(angle, 1)}")
                            }
                        }
                    }
                }
            }
            //Y车道加锁
            for (yr in rule. ylist) {
                for (y in yr.yarray) {
                    // Mirror of the x case, with y roadways locked by the first planned path in
                    // the x band.
                    val path = pl.firstOrNull { (hity(it.src, y.toDouble(), yr.x0, yr.x1) || hity(it.dst, y.toDouble(), yr.x0, yr.x1)) && isXRoad(it.angle()) }
                    if (path != null) {
                        val angle = path.angle()
                        val roadname = yname(y.toDouble(), yr.x0, yr.x1)
                        cache.get(roadkey(scene, roadname)) { AngleLock(roadname, angle) }?. let {
                            if (angle_not_equal(it.angle, angle)) {
                                it.users.clear()
                                it.angle = angle
                            }
                            //领锁
                            if (!it.users.containsKey(robotid)) {
                                // yvalidate plays the same role as xvalidate, keeping the user
                                // only while the robot stays on or bound for this roadway.
                                it.users.put(robotid, AngleUser(robotid, { yvalidate(robotid, y. toDouble(), yr.x0, yr.x1) }))
                                logAfterPlanning(e, "add r=$robotid w=$roadname a=${DoubleExtension.format(angle, 1)}")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false when the robot is missing, disposed or without a task. Otherwise it returns
     * true if any planned path has an endpoint on the roadway.
     */
    fun xvalidate(robotid: Long, x: Double, y0: Double, y1: Double): Boolean {
        val robot = RobotLsmService.get(robotid)?: return false
        if (robot.isDisposed() || robot.task().isempty()) return false

        if (robot.plannedPathList().any { hitx(it.src, x, y0, y1) || hitx(it.dst, x, y0, y1) } ) return true

        // Empty points are removed before the hit test, so only real position, destination or
        // next-passing points can keep the user valid.
        val pl = listOfNotNull(robot.pos(), robot.destPoint(), robot.nextPassingPoint()).filter { it.isNotEmpty() }
        if (pl.any { hitx(it, x, y0 ,y1) }) return true

        return false
    }

    fun yvalidate(robotid: Long, y: Double, x0: Double, x1: Double): Boolean {
        val robot = RobotLsmService.get(robotid)?: return false
        // A robot that finishes its task stops counting immediately, even if it is still standing
        // on the roadway.
        if (robot.isDisposed() || robot.task().isempty()) return false

        if (robot.plannedPathList().any { hity(it.src, y, x0, x1) || hity(it.dst, y, x0, x1) } ) return true

        val pl = listOfNotNull(robot.pos(), robot.destPoint(), robot.nextPassingPoint()).filter { it.isNotEmpty() }
        if (pl.any { hity(it, y, x0 ,x1) }) return true

        return false
    }

    /**
     * Tags the message "beforeLocking" so that filtering decisions can be told apart from lock
     * changes in the log.
     */
    private fun logBeforeLocking(e: BeforeFilteringLockedPathsEvent, msg: Any?) {
        log(e.robot.robotId, "beforeLocking", msg)
    }
    /**
     * Tags the message "afterPlanning", which is logged only when a robot is newly added to a
     * lock.
     */
    private fun logAfterPlanning(e: AfterPlanningSuccessEvent, msg: Any?) {
        log(e.robot.robotId, "afterPlanning", msg)
    }
}
