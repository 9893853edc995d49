/*
 * Watches robots whose forward or backward chassis move has run past the timeout of a scene's rule
 * 69 (CANCEL_AND_GO_AROUND mode). It clears the robot's target, cancels the move and records a
 * small temporary obstacle just ahead of it. Then, while the robot is in GOAROUND planning mode,
 * it drives the robot back to a nearby map point and sets it to the DEFAULT planner. Steps are
 * chained by name: each step raises a name such as afterMovingTimeout through EventHelper, and the
 * methods named afterMovingTimeoutThen_100_… and _110_… take the robot and the arguments passed
 * with it. Per-robot state sits in Guava caches keyed by robot id: bounded queues of cancel logs,
 * move-back logs and move-back task numbers already reported done. A shared cache of obstacles is
 * added as denial areas to outer planning and parkable requests, and to collision obstacle
 * collection when the scene has no rule 103.
 */
package com.galsatec.agvserver.server.goaround

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.AgvRadarMode
import com.galsatec.agvserver.server.constant.PlanningMode
import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.BeforeAlertPoseInvalidEvent
import com.galsatec.agvserver.server.event.BeforeOuterParkableV2RequestEvent
import com.galsatec.agvserver.server.event.BeforeOuterPlanningRequestEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.outerplanner.DenialAreaPayload
import com.galsatec.agvserver.server.outerplanner.PointXYBox
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.galsatec.agvserver.server.rcs.agvcmd.CancelMovingCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.collision.CollisionLayers
import com.galsatec.agvserver.server.rcs.collision.CompositeShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShapeFactory
import com.galsatec.agvserver.server.rcs.event.GoAroundEventLoop
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.RCSCmdLog
import com.galsatec.agvserver.server.rcs.realsta.Obstacle
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.rcs.service.commandresult.CommandResultWatchService
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent
import com.galsatec.agvserver.server.staticrules.rules.Rect2D
import com.galsatec.agvserver.server.staticrules.rules.Rule103OuterPlanner
import com.galsatec.agvserver.server.staticrules.rules.Rule69ResetChasWhenMovingTimeout
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.strings.DoubleExtension.format
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * A singleton Runnable, so all robots share the caches declared in its model region.
 */
object GoAroundPlanner : Runnable {

    // region life cycle

    private val runflag = AtomicBoolean(false)

    /**
     * Passes the name and arguments to EventHelper with this object as the source, which is how
     * every step hands over to the next one.
     */
    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        // compareAndSet lets only the first call through, so a repeated or concurrent run does not
        // raise afterRun a second time.
        if (!runflag.compareAndSet(false, true)) return

        raise("afterRun")
    }

    // endregion life cycle

    fun afterRunThen_100_toHookEvents() {
        // The event-loop hook turns each GoAroundEventLoop into afterEventLoop for its robot. That
        // starts the numbered loop steps: 100 detect a timeout, 200 find a back point, 300 check
        // the move-back end.
        EventBusService.hook(GoAroundEventLoop::class) { onGoAroundEventLoop(it) }
        EventBusService.hook(BeforeCollectingObstaclesEvent::class) { onBeforeCollectingObstaclesEvent(it) }
        EventBusService.hook(BeforeOuterPlanningRequestEvent::class) { onBeforeOuterPlanning(it) }
        EventBusService.hook(BeforeOuterParkableV2RequestEvent::class) { onBeforeOuterParkableV2(it) }
        EventBusService.hook(BeforeAlertPoseInvalidEvent::class) { onBeforeAlertPoseInvalidEvent(it) }
    }

    fun onGoAroundEventLoop(e: GoAroundEventLoop) {
        raise("afterEventLoop", e.robot)
    }

    /**
     * Picks the first rule of the robot's scene in CANCEL_AND_GO_AROUND mode. Null means the scene
     * has no go-around, and both timeout detection and obstacle creation stop.
     */
    fun getRule69(robot: SmartAgv2403): Rule69ResetChasWhenMovingTimeout? {
        return Rule69ResetChasWhenMovingTimeout.cachedlist
                .bysceneid(robot.info.sceneId)
                .firstOrNull { it.resetMode == Rule69ResetChasWhenMovingTimeout.ResetMode.CANCEL_AND_GO_AROUND }
    }

    // region find moving timeout, cancel moving

    fun afterEventLoopThen_100_toDetectMovingTimeout(robot: SmartAgv2403) {
        val rule = getRule69(robot)
        if (rule == null) {
            logDetectMovingTimeout(robot, "WARNING rule69 not found")
            return
        }

        // The cooldown is one second longer than the rule's moving timeout, e.g. 30 s gives 31 s.
        // When CooldownService refuses, this loop does nothing more for the robot.
        val cooldown = Duration.ofSeconds(rule.moving_timeout_seconds+1L)
        val key = this::class.java.simpleName + ".toDetectMovingTimeout"
        if (!CooldownService.allow(key, cooldown, robot.robotId)) {
            logDetectMovingTimeout(robot, "return cooling down")
            return
        }

        // Works as an out parameter: detectMovingTimeout adds the timed-out log only when it
        // returns true, so first() is called only in that branch.
        val moving_log_holder = mutableListOf<RCSCmdLog>()
        if (this.detectMovingTimeout(robot, rule, moving_log_holder)) {
            logDetectMovingTimeout(robot, "raise afterMovingTimeout")
            raise("afterMovingTimeout", robot, moving_log_holder.first())
        } else if (!isGoingAround(robot)) {
            raise("afterFailedDetect", robot)
        }
    }

    // A go-around is under way while its newest cancel or move back is younger than the command
    // timeout, so a robot idle after the cancel or moving back is not switched to default midway.
    private fun isGoingAround(robot: SmartAgv2403): Boolean {
        // tail() gives the newest log. A missing cache entry or empty queue yields null, and null
        // counts as not going around.
        val duration = Duration.ofSeconds(RCSEnv.AGV_CMD_TIMEOUT_SECONDS)
        return gCancelMovingLogs.getIfPresent(robot.robotId)?.tail()?.expired(duration) == false ||
            gMoveBackLogs.getIfPresent(robot.robotId)?.tail()?.expired(duration) == false
    }

    private fun logDetectMovingTimeout(robot: SmartAgv2403, msg: Any) {
        GoAroundPlanner.log(robot.robotId, "toDetectMovingTimeout", msg)
    }

    /**
     * Runs its checks in order, and each failure logs a warning and returns false: robot offline,
     * chassis not busy, no chassis command in history, newest chassis command not a forward or
     * backward move, robot on a different task number, or move not yet older than the rule's
     * timeout.
     */
    private fun detectMovingTimeout(robot: SmartAgv2403, rule: Rule69ResetChasWhenMovingTimeout, moving_log_holder: MutableList<RCSCmdLog>): Boolean {
        if (robot.isOffline()) {
            logDetectMovingTimeout(robot, "WARNING robot offline")
            return false
        }

        val state = robot.robotstate()

        if (!state.chasdoing()) {
            logDetectMovingTimeout(robot, "WARNING !state.chasdoing")
            return false
        }

        // Takes the last chassis command in the robot's history list.
        val lastlog = robot.historycmdlist().lastOrNull { IRcsCmd.isChasCmd(it.cmd) }
        if (lastlog == null) {
            logDetectMovingTimeout(robot, "WARNING last agv cmd is null")
            return false
        }

        if (lastlog.cmd !is ChasForwardCmd && lastlog.cmd !is ChasBackwardCmd) {
            logDetectMovingTimeout(robot, "WARNING last agv cmd is not forward/backward")
            return false
        }

        // Makes sure the chassis is still running the logged move and not a later command.
        if (state.chasTaskNo != lastlog.cmd.taskNo) {
            logDetectMovingTimeout(robot, "WARNING state.chasTaskNo != last.TaskNo")
            return false
        }

        val duration = Duration.ofSeconds(rule.moving_timeout_seconds.toLong())
        if (!lastlog.expired(duration)) {
            logDetectMovingTimeout(robot, "WARNING !last_cmd.expired")
            return false
        }

        moving_log_holder.add(lastlog)

        return true
    }

    /**
     * Numbered 100, before the 110 cancel step. The old goal is read first only so it can be
     * logged.
     */
    fun afterMovingTimeoutThen_100_toClearTargetPoint(robot: SmartAgv2403, moving_log: RCSCmdLog) {
        val goal = robot.destPoint()
        val scene = robot.scenemodel()
        robot.setTargetPoint(scene, PointModel.gEmptyPoint, PointModel.gEmptyPoint)
        logClearTargetPoint(robot, "cleared $goal")
    }

    private fun logClearTargetPoint(robot: SmartAgv2403, msg: Any) {
        GoAroundPlanner.log(robot.robotId, "toClearTargetPoint", msg)
    }

    fun afterMovingTimeoutThen_110_toCancelMoving(robot: SmartAgv2403, movingLog: RCSCmdLog) {
        // The cancel gets a fresh command number. Its log pairs it with the timed-out move, so
        // later steps know where that move began and can ask whether the cancel's task succeeded.
        val cmd = CancelMovingCmd(robot.inccmdno())
        logCancelMoving(robot, "cmd=$cmd")
        robot.toSendRcsCmd(cmd)

        // The queue is created on first use and holds at most 16 logs. The cache drops it after 3
        // days without access.
        val log = GoAroundPlanner.gCancelMovingLogs.get(robot.robotId) { SizeLimitedQueue(16) }
        val cancelLog = CancelMovingLog(cmd, movingLog)
        log.push(cancelLog)

        raise("afterCancelMoving", robot, cancelLog)
    }

    private fun logCancelMoving(robot: SmartAgv2403, msg: Any) {
        GoAroundPlanner.log(robot.robotId, "toCancelMoving", msg)
    }

    // endregion find moving timeout, cancel moving

    // region find back point

    fun afterEventLoopThen_200_toFindBackPoint(robot: SmartAgv2403) {
        // Only robots in GOAROUND planning mode look for a back point.
        if (robot.planningMode != PlanningMode.GOAROUND) return

        // An offline robot leaves go-around at once instead of waiting.
        if (robot.isOffline()) {
            toSwitchDefaultPlanner(robot, "toGoBackToNearPoint: offline")
            logFindBackPointFromEventLoop(robot, "WARNING robot offline")
            return
        }

        if (!robot.isStateUpToDate()) {
            logFindBackPointFromEventLoop(robot, "return !robot.isStateUpToDate")
            return
        }

        // Runs at most once per 3 s per robot, if CooldownService allows it.
        val cooldown = Duration.ofSeconds(3)
        val key = "${this::class.java.simpleName}.toFindBackPoint"
        if (!CooldownService.allow(key, cooldown, robot.robotId)) {
            logFindBackPointFromEventLoop(robot, "return cooling down")
            return
        }

        val state = robot.robotstate()
        // Chassis idle, lift idle and duty UTILIZED must all hold; the list is logged so a failing
        // flag can be seen.
        val flags = listOf(
            state.chasidle(),
            state.liftidle(),
            robot.dutyflag == RobotDutyFlag.UTILIZED
        )

        if (!flags.all { it }) {
            logFindBackPointFromEventLoop(robot, "return flags=$flags")
            return
        }

        val cancel_moving_log = GoAroundPlanner.gCancelMovingLogs.getIfPresent(robot.robotId)?.tail()
        if (cancel_moving_log == null) {
            logFindBackPointFromEventLoop(robot, "WARNING cancel log is null")
            return
        }

        // The robot must not be sent back until its newest cancel has been reported as succeeded.
        if (!CommandResultWatchService.succeeded(robot.robotId, cancel_moving_log.cancelCmd.taskNo)) {
            logFindBackPointFromEventLoop(robot, "WARNING last cancel-moving not succeeded: ${cancel_moving_log.cancelCmd.taskNo}")
            return
        }

        val dst = toFindBackPoint(robot, cancel_moving_log)
        if (dst == null) {
            logFindBackPointFromEventLoop(robot, "WARNING failed toFindGoBackPoint")
            return
        }

        // When the robot already stands within maxXyMiss of the back point, e.g. 0.03 away with
        // maxXyMiss 0.05, it counts as back without a move. Otherwise the point is passed on to be
        // locked.
        val dis_to_dst = PointHelper.getPoint2PointDistance(state.posX, state.posY, dst.x, dst.y)
        val maxXyMiss = robot.scenemodel().info.maxXyMiss
        if (dis_to_dst <= maxXyMiss) {
            logFindBackPointFromEventLoop(robot, "raise afterMovingBackDone: now at back point")
            raise("afterMovingBackDone", robot)
        } else {
            logFindBackPointFromEventLoop(robot, "raise afterFindBackPoint: dst=$dst")
            raise("afterFindBackPoint", robot, dst)
        }
    }

    private fun logFindBackPointFromEventLoop(robot: SmartAgv2403, msg: Any) {
        GoAroundPlanner.log(robot.robotId, "toFindBackPoint", msg)
    }

    /**
     * Finds the map point at the pose where the timed-out move started. It then walks from the
     * current position straight towards it and returns the first of two hits: that start point
     * once within reach, or a point found by pointOfHeading at the chassis angle close to the
     * walked spot. Null when neither turns up.
     */
    fun toFindBackPoint(robot: SmartAgv2403, cancel_log: CancelMovingLog): PointModel? {
        val scene = robot.scenemodel()

        // point the robot was at when the timed-out move was logged
        val start_state = cancel_log.movingLog.state

        // pointOfHeading is given the start pose's orientation; if it finds no point there is no
        // target to walk towards.
        val src = scene.pointOfHeading(start_state.posX, start_state.posY, start_state.chasOrientation)
            ?: run {
                logFindBackPoint(robot, "WARNING src point not found")
                return null
            }

        val ca = robot.chasangle()

        val state = robot.robotstate()

        // step from the current position towards src in 1/100 of the larger axis distance
        val diff_x = Math.abs(state.posX - src.x)
        val diff_y = Math.abs(state.posY - src.y)

        // Larger axis distance times 100 is both the step divisor and the step count. E.g. pos
        // (2.0,1.0), src (0.0,0.5): diff 2.0 and 0.5, max_counter 200, dx -0.01, dy -0.0025, and
        // 200 steps reach src.
        val max_counter = diff_x.coerceAtLeast(diff_y)*100

        val min_miss = 0.01
        // An axis already within 0.01 of src gets a zero step, so the walk then moves along the
        // other axis only.
        val dx = if (state.posX > src.x + min_miss)
            -diff_x / max_counter
        else if (state.posX < src.x - min_miss)
            diff_x / max_counter
        else 0.0

        val dy = if (state.posY > src.y + min_miss)
            -diff_y / max_counter
        else if (state.posY < src.y - min_miss)
            diff_y / max_counter
        else 0.0

        logFindBackPoint(robot, "pos=${format(state.posX, 3)},${format(state.posY, 3)} src=${format(src.x, 3)},${format(src.y, 3)} dx=${format(dx,3)} dy=${format(dy,3)}")

        // Starts one above max_counter because the loop pre-decrements; it runs max_counter times,
        // 200 in the example above.
        var counter = max_counter + 1
        var nx = state.posX
        var ny = state.posY
        // Clamped, so e.g. 2.5 becomes 1.0 and 0.0 becomes 0.01.
        val maxXyMiss = scene.info.maxXyMiss.coerceIn(0.01, 1.0)

        while (--counter > 0) {

            val dis_to_src = PointHelper.getPoint2PointDistance(nx, ny, src.x, src.y)
            // Checked before stepping, so the starting position itself can return src.
            if (dis_to_src <= maxXyMiss) {
                logFindBackPoint(robot, "return src=$src: dis_to_src <= ${format(maxXyMiss, 3)}")
                return src
            }

            nx += dx
            ny += dy

            // A spot with no point for this heading is skipped; the walk goes on.
            val pt1 = scene.pointOfHeading(nx, ny, ca) ?: continue
            val dis_to_pt1 = PointHelper.getPoint2PointDistance(nx, ny, pt1.x, pt1.y)
            if (dis_to_pt1 <= maxXyMiss) {
                logFindBackPoint(robot, "return point=$pt1")
                return pt1
            }

        }

        logFindBackPoint(robot, "WARNING back point not found")
        return null
    }

    private fun logFindBackPoint(robot: SmartAgv2403, msg: Any) {
        GoAroundPlanner.log(robot.robotId, "toFindBackPoint", msg)
    }

    // endregion find back point

    // region lock back point

    fun afterFindBackPointThen_100_toLockBackPoint(robot: SmartAgv2403, dst: PointModel) {
        // Locks one shape made of the chassis at its current pose and at the back point, both at
        // the current chassis angle. If the lock fails the chain stops here and the robot does not
        // move.
        val chasangle = robot.chasangle()
        val coll = robot.collisionmanager()
        val state = robot.robotstate()
        val rshape1 = coll.staticchas(robot.info, state.posX, state.posY, chasangle)
        val rshape2 = coll.staticchas(robot.info, dst.x, dst.y, chasangle)
        val shape = CompositeShape(listOf(rshape1, rshape2))

        // The key names both poses; the start uses the state's orientation and the end the chassis
        // angle.
        val key1 = "back from ${formatPose(state.posX, state.posY, state.chasOrientation)} to ${formatPose(dst.x, dst.y, chasangle)}"
        logLockBackPoint(robot, "key=$key1")
        if (!coll.lock(robot.robotId, CollisionLayers.DefaultLayer.no, key1, shape)) {
            logLockBackPoint(robot, "WARNING failed locking $key1")
            return
        }

        raise("afterLockingBackPoint", robot, dst)
    }

    private fun logLockBackPoint(robot: SmartAgv2403, msg: Any) {
        GoAroundPlanner.log(robot.robotId, "toLockBackPoint", msg)
    }

    private fun formatPose(x: Double, y: Double, a: Double): String {
        return "x=${format(x,1)},y=${format(y,1)},a=${format(a,1)}"
    }

    // endregion lock back point

    // region move back

    fun afterLockingBackPointThen_100_toMoveBack(robot: SmartAgv2403, dst: PointModel) {

        val state = robot.robotstate()

        val chas_angle = state.chasOrientation

        val dst_angle = PointHelper.getP2PAngle(state.posX, state.posY, dst.x, dst.y)

        // Compares the bearing to the back point with the heading and with the reversed heading. A
        // tie picks forward.
        val fore_delta = abs(PointHelper.getInterAngle(dst_angle, chas_angle))
        val back_delta = abs(PointHelper.getInterAngle(dst_angle, chas_angle+180))

        logMoveBack(robot, "dst=$dst angle=${format(dst_angle, 1)} fore_delta=${format(fore_delta,1)} back_delta=${format(back_delta,1)}")

        // The move back uses a fixed 0.3 speed, the slow-speed radar mode and a 0.1 stop area.
        val speed = 0.3
        val radar = AgvRadarMode.radar_on_slow_speed.code
        val stop_area = 0.1

        val cmd: RcsCmdBase = if (fore_delta <= back_delta) {
            ChasForwardCmd(dst.x, dst.y, speed, radar, robot.inccmdno(), stop_area)
        } else {
            ChasBackwardCmd(dst.x, dst.y, speed, radar, robot.inccmdno(), stop_area)
        }

        logMoveBack(robot, "cmd=$cmd")

        // A MoveBackLog is kept only when the robot accepts the move. It holds a clone of the
        // state taken before the move and the command whose task number toCheckMovingEnd watches.
        val flag = robot.toMoveForwardBackward(dst, cmd)
        if (!flag) {
            logMoveBack(robot, "WARNING toMoveForwardBackward=false")
            return
        }

        val log = gMoveBackLogs.get(robot.robotId) { SizeLimitedQueue(16) }
        val moveBackLog = MoveBackLog(state.clone(), dst, cmd)
        log.push(moveBackLog)

        raise("afterMovingBackStart", robot, dst)
    }

    private fun logMoveBack(robot: SmartAgv2403, msg: Any) {
        GoAroundPlanner.log(robot.robotId, "toMoveBack", msg)
    }

    /**
     * Newest move-back log of the robot, or null when there is none.
     */
    fun getMoveBackLog(robotid: Long): MoveBackLog? {
        return GoAroundPlanner.gMoveBackLogs.getIfPresent(robotid)?.tail()
    }

    // endregion move back

    // region create global DOA

    fun afterCancelMovingThen_100_toCreateGlobalObstacle(robot: SmartAgv2403, cancelLog: CancelMovingLog) {

        val state = robot.robotstate()

        // After a backward move the obstacle goes behind the chassis: the angle is turned 180
        // degrees and normalised, e.g. 170 becomes 350 and then -10.
        val ca = if (cancelLog.movingLog.cmd is ChasBackwardCmd) {
            PointHelper.normalize_degree_m180to180(robot.chasangle() + 180)
        } else {
            robot.chasangle()
        }

        // Half the chassis length plus maxXyMiss, e.g. 1.2/2 + 0.05 = 0.65. The vector (0.65, 0)
        // is rotated in place by the angle and added to the pose.
        val radius = robot.info.chasLength/2 + robot.scenemodel().info.maxXyMiss
        val dst = doubleArrayOf(radius, 0.0)
        PointHelper.rotate(dst, ca)

        val dst_x = state.posX + dst[0]
        val dst_y = state.posY + dst[1]

        logCreateGlobalObstacle(robot, "angle=${format(ca,1)} distance=${format(radius, 3)} obstacle=${format(dst_x,3)},${format(dst_y,3)}")

        toCreateGlobalObstacleAt(robot, dst_x, dst_y, "afterCancelMoving")
    }

    fun toCreateGlobalObstacleAt(robot: SmartAgv2403, ox: Double, oy: Double, reason: String?) {

        // A circle of radius 0.1 is used for collision. The 0.2-wide square around it is used for
        // denial areas and the cache key.
        val r = 0.1
        val bounds = Rect2D().also {
            it.x0 = ox - r
            it.y0 = oy - r
            it.x1 = ox + r
            it.y1 = oy + r
        }

        val shape = JtsShape(JtsShapeFactory.newcircle(ox, oy, r))
        // The robot id is narrowed to Int for the Obstacle.
        val obstacle = Obstacle(robot.robotId.toInt(), 0.0, shape, OBSTACLE_CAUSE)
        val rule = getRule69(robot)
        if (rule == null) {
            logCreateGlobalObstacleAt(robot, reason, "WARNING rule69 not found")
            return
        }
        // The rule gives the obstacle's lifetime, but the cache drops entries one hour after
        // writing, so a longer rule value is cut to an hour.
        val duration = Duration.ofSeconds(rule.obstacle_expire_seconds)

        // The key is built from cause, robot id and bounds rounded to one decimal. A new obstacle
        // from the same robot with the same rounded bounds replaces the old entry and restarts its
        // lifetime.
        val obstacleLog = GoAroundPlanner.ObstacleLog(robot.robotId, robot.info.sceneId, obstacle, duration, bounds)

        GoAroundPlanner.gObstacleCache.put(obstacleLog.key, obstacleLog)

        logCreateGlobalObstacleAt(robot, reason, "obstacle=${format(ox,3)},${format(oy,3)} r=${format(r,3)} bounds=${bounds}")
    }

    private fun logCreateGlobalObstacle(robot: SmartAgv2403, msg: Any) {
        GoAroundPlanner.log(robot.robotId, "afterCancelMoving", msg)
    }

    private fun logCreateGlobalObstacleAt(robot: SmartAgv2403, reason: String?, msg: Any) {
        GoAroundPlanner.log(robot.robotId, "toCreateGlobalObstacleAt reason=${reason}", msg)
    }

    /**
     * Expired logs can stay in the cache until evicted, so readers filter them here.
     */
    fun liveObstacleLogs(): List<ObstacleLog> {
        return GoAroundPlanner.gObstacleCache.asMap().values.filter { !it.expired() }
    }

    fun toDenialAreaPayloads(sceneId: Long, robotId: Long): List<DenialAreaPayload> {
        if (GoAroundPlanner.gObstacleCache.size() <= 0) {
            logDenialAreaPayloads(robotId, "no obstacles")
            return emptyList()
        }

        // Each payload carries the obstacle key as its first argument and one box of its bounds.
        // Only live obstacles of the requested scene are kept.
        val list = GoAroundPlanner.gObstacleCache.asMap().entries
                .filter { it.value.sceneId == sceneId && !it.value.expired() }
                .map {
                    val b = it.value.bounds
                    DenialAreaPayload(
                            it.value.key,
                            listOf(PointXYBox(b.x0, b.y0, b.x1, b.y1)))
                }

        logDenialAreaPayloads(robotId, "found ${list.size} obstacles")

        return list
    }

    private fun logDenialAreaPayloads(robotId: Long, msg: Any) {
        GoAroundPlanner.log(robotId, "toDenialAreaPayloads", msg)
    }

    fun boundsToString(r: Rect2D): String {
        return "(${format(r.x0, 1)},${format(r.y0, 1)})-(${format(r.x1, 1)},${format(r.y1, 1)})"
    }
    // endregion create global DOA

    // region check moving end and switch planner

    fun afterEventLoopThen_300_toCheckMovingEnd(robot: SmartAgv2403) {
        // Reports a move back's end once: task numbers already reported done go into
        // gMovingEndCheckLogs, and those are skipped on later loops.
        if (robot.planningMode != PlanningMode.GOAROUND) return

        if (robot.isOffline()) {
            toSwitchDefaultPlanner(robot, "toCheckMovingEnd.offline")
            logCheckMovingEnd(robot, "WARNING robot offline")
            return
        }

        if (!robot.isStateUpToDate()) {
            logCheckMovingEnd(robot, "return !robot.isStateUpToDate")
            return
        }

        val movingLog = GoAroundPlanner.gMoveBackLogs.getIfPresent(robot.robotId)?.tail()
        if (movingLog == null) {
            logCheckMovingEnd(robot, "WARNING MoveBackLog is null")
            return
        }

        val cmdno = movingLog.cmd.taskNo

        val checklogs = GoAroundPlanner.gMovingEndCheckLogs.get(robot.robotId) { SizeLimitedQueue(16) }
        if (checklogs.any { it == cmdno }) {
            logCheckMovingEnd(robot, "WARNING already checked cmd=${cmdno}")
            return
        }

        // A success is recorded before raising afterMovingBackDone, so the next loop returns at
        // the already-checked test.
        val succ = CommandResultWatchService.succeeded(robot.robotId, cmdno)
        if (succ) {
            checklogs.push(cmdno)
            raise("afterMovingBackDone", robot)
            return
        }

        // A move back that has not succeeded and is older than AGV_CMD_TIMEOUT_SECONDS raises
        // afterMovingBackTimeout; a younger one just waits for the next loop.
        val duration = Duration.ofSeconds(RCSEnv.AGV_CMD_TIMEOUT_SECONDS)
        if (movingLog.expired(duration)) {
            logCheckMovingEnd(robot, "WARNING moving back timeout")
            raise("afterMovingBackTimeout", robot)
            return
        }
    }

    private fun logCheckMovingEnd(robot: SmartAgv2403, msg: Any) {
        GoAroundPlanner.log(robot.robotId, "toCheckMovingEnd", msg)
    }

    fun afterMovingBackDoneThen_100_toSwitchDefaultPlanner(robot: SmartAgv2403) {
        toSwitchDefaultPlanner(robot, "afterMovingBackDone")
    }

    fun afterMovingBackTimeoutThen_100_toSwitchDefaultPlanner(robot: SmartAgv2403) {
        toSwitchDefaultPlanner(robot, "afterMovingBackTimeout")
    }

    fun afterMovingBackEndThen_100_toSwitchDefaultPlanner(robot: SmartAgv2403) {
        toSwitchDefaultPlanner(robot, "afterCreateGlobalObstacle")
    }

    /**
     * Only sets the mode; the cancel and move-back logs stay, so isGoingAround stays true until
     * they pass the command timeout.
     */
    fun toSwitchDefaultPlanner(robot: SmartAgv2403, reason: String?) {
        logSwitchDefaultPlanner(robot, "reason=$reason")
        val newmode = PlanningMode.DEFAULT
        logSwitchDefaultPlanner(robot, "switching planner mode=$newmode")
        robot.planningMode = newmode
    }

    private fun logSwitchDefaultPlanner(robot: SmartAgv2403, msg: Any) {
        GoAroundPlanner.log(robot.robotId, "toSwitchDefaultPlanner", msg)
    }

    fun afterFailedDetectThen_100_toSwitchDefaultPlanner(robot: SmartAgv2403) {
        toSwitchDefaultPlanner(robot, "afterFailedDetect")
    }

    // endregion check moving end and switch planner

    // region public helper

    fun isRule103Enabled(robot: SmartAgv2403): Boolean {
        // Rule 103 counts as enabled when the robot's scene has any such rule.
        return Rule103OuterPlanner.cachedlist.bysceneid(robot.info.sceneId).any()
    }

    fun onBeforeAlertPoseInvalidEvent(e: BeforeAlertPoseInvalidEvent) {
        // Holds back the pose-invalid alert for 120 s after the newest cancel. An older cancel
        // lets the alert through, and with no cancel log nothing changes.
        val cancelLog = GoAroundPlanner.gCancelMovingLogs.getIfPresent(e.robot.robotId)?.tail()
        if (cancelLog != null) {
            val duration = Duration.ofSeconds(120)
            if (cancelLog.expired(duration)) {
                logBeforeAlertPoseInvalidEvent(e, "cancel log expired")
                return
            }

            e.cancelled = true
            logBeforeAlertPoseInvalidEvent(e,"cancelled: cancel-moving in progress")
            return
        }
    }

    private fun logBeforeAlertPoseInvalidEvent(e: BeforeAlertPoseInvalidEvent, msg: Any) {
        GoAroundPlanner.log(e.robot.robotId, "onBeforeAlertPoseInvalidEvent", msg)
    }

    // endregion public helper

    // region outer planner events

    fun onBeforeOuterPlanning(e: BeforeOuterPlanningRequestEvent) {
        val injected = toDenialAreaPayloads(e.sceneId, e.robot.robotId)
        if (injected.isEmpty()) {
            logBeforeOuterPlanning(e, "no obstacles")
            return
        }

        // Appends to the request's denial areas and keeps the ones it had; a null list is treated
        // as empty.
        e.request.denialAreaList = (e.request.denialAreaList ?: emptyList()) + injected
        val ids = injected.map { it.zoneid }
        logBeforeOuterPlanning(e,"injected=$ids")
    }

    private fun logBeforeOuterPlanning(e: BeforeOuterPlanningRequestEvent, msg: Any) {
        GoAroundPlanner.log(e.robot.robotId, "onBeforeOuterPlanning", msg)
    }

    fun onBeforeOuterParkableV2(e: BeforeOuterParkableV2RequestEvent) {
        val injected = toDenialAreaPayloads(e.sceneId, e.robot.robotId)
        if (injected.isEmpty()) {
            logBeforeOuterParkableV2(e, "no obstacles")
            return
        }

        // Same merge as for outer planning, applied to the parkable request.
        e.request.denialAreaList = (e.request.denialAreaList ?: emptyList()) + injected
        val ids = injected.map { it.zoneid }
        logBeforeOuterParkableV2(e, "injected=$ids")
    }

    private fun logBeforeOuterParkableV2(e: BeforeOuterParkableV2RequestEvent, msg: Any) {
        GoAroundPlanner.log(e.robot.robotId, "onBeforeOuterParkableV2", msg)
    }

    fun onBeforeCollectingObstaclesEvent(e: BeforeCollectingObstaclesEvent) {
        // With a rule 103 in the scene, obstacles are not added here.
        if (isRule103Enabled(e.robot)) return

        val obstacles = liveObstacleLogs().filter { it.sceneId == e.robot.info.sceneId }
        if (!obstacles.any()) return

        val rshape = e.robot.collisionshape()
        // Obstacles that already overlap the robot's collision shape are left out.
        e.obstacles.addAll(obstacles.map { it.obstacle }.filter { !rshape.intersects(it.shape) })
    }

    // endregion outer planner events

    // region model

    val gCancelMovingLogs: Cache<Long, SizeLimitedQueue<CancelMovingLog>> = CacheBuilder.newBuilder()
        .expireAfterAccess(3, TimeUnit.DAYS)
        .build()

    /**
     * Keyed by robot id; each queue keeps the 16 newest move-back logs.
     */
    val gMoveBackLogs: Cache<Long, SizeLimitedQueue<MoveBackLog>> = CacheBuilder.newBuilder()
        .expireAfterAccess(3, TimeUnit.DAYS)
        .build()

    private const val OBSTACLE_CAUSE = "DOA"

    /**
     * Unlike the per-robot caches, entries expire a fixed hour after writing, whether or not they
     * are read.
     */
    val gObstacleCache: Cache<String, ObstacleLog> = CacheBuilder.newBuilder()
        .expireAfterWrite(1, TimeUnit.HOURS)
        .build()

    /**
     * Holds the move-back task numbers already reported done, at most 16 per robot.
     */
    val gMovingEndCheckLogs: Cache<Long, SizeLimitedQueue<Long>> = CacheBuilder.newBuilder()
        .expireAfterAccess(3, TimeUnit.DAYS)
        .build()

    // endregion model

    // region nested class

    data class ObstacleLog(val robotId: Long, val sceneId: Long, val obstacle: Obstacle, val duration: Duration, val bounds: Rect2D = Rect2D.emptyRect2D, val since: Long = Helpers.nanos()) {
        // Computed once at construction; a data class compares only constructor properties, so the
        // key takes no part in equality.
        val key = "${OBSTACLE_CAUSE}:${robotId}:${boundsToString(bounds)}"

        // since is taken from Helpers.nanos at creation, e.g. a 600 s duration expires once 600 s
        // have passed.
        fun expired(): Boolean {
            return (since + duration.toNanos()) < Helpers.nanos()
        }
    }

    // endregion nested class

    // region public helper

    fun log(robotid: Long, method: String, msg: Any?) {
        // Each line goes to the robot table under this class's name and the given method label.
        InfluxLogger.log(InfluxTable.robot, robotid, this::class.java.simpleName, method, msg)
    }

    // endregion public helper
}
