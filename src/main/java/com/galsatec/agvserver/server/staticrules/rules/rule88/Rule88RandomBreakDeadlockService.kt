/*
 * Breaks deadlocks among robots by scanning each scene on a timer for a loop of robots blocking
 * one another, picking one robot of that loop at random, and then shaping path planning around
 * that pick. toDetectDeadlock builds blocker lists with toGetBlockers and records the pick per
 * scene in the picklogs cache. onBeforePlanning, hooked on the obstacle-collection event, reads
 * that cache. It cancels the picked robot's event and adds the picked robot as an obstacle for
 * every other robot in the scene. A pick is acted on only while PickLog.expired reports false for
 * gDetectDuration.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule88

import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.MapScene
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.collision.BlockerSet
import com.galsatec.agvserver.server.rcs.realsta.Obstacle
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.timer.TimerService
import com.google.common.cache.CacheBuilder
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object Rule88RandomBreakDeadlockService : Runnable {

    private fun raise(e: String, vararg args: Any?) =
        EventHelper.raise(this, e, *args)

    private val runflag = AtomicBoolean(false)
    override fun run() {
        // The compare-and-set lets only the first call raise afterRun; later calls, even from
        // other threads, return at once.
        if (!runflag.compareAndSet(false, true)) return
        raise("afterRun")
    }

    val gDetectDuration = Duration.ofSeconds(10)

    fun afterRunThen_100_toStartDetectTimer() {
        val gDelayMillis = Duration.ofSeconds(7).toMillis()
        // The first tick comes after 7000 ms and then every gDetectDuration, 10000 ms; returning
        // true keeps the timer repeating.
        TimerService.timer(gDelayMillis, gDetectDuration.toMillis()) {
            logToStartDetectTimer("begin")

            // Errors are caught and logged here, so a failing scan does not throw out of the timer
            // callback.
            runCatching { toDetectDeadlock() }
                .onFailure {
                    logToStartDetectTimer("WARNING error=${it.message}")
                }

            true //repeat
        }
    }

    /**
     * Holds the latest pick per scene id; entries drop after 24 hours without access, while
     * whether a pick still counts is judged by PickLog.expired.
     */
    private val picklogs =
        CacheBuilder.newBuilder().expireAfterAccess(24, TimeUnit.HOURS).build<Long, PickLog>()

    fun toDetectDeadlock() {
        for (sceneid in MapScene.listIds()) {
            // Only the first rule for the scene is consulted; a scene with no rule, or with a
            // disabled one, is skipped.
            val rule = Rule88RandomBreakDeadlockLoop.cachelist.bysceneid(sceneid).firstOrNull()
                ?: continue
            if (!rule.enabled) continue

            //collect robot states in this scene
            val rl = RobotLsmService.filter { it.info.sceneId == sceneid }
            if (rl.isEmpty()) {
                logToDetectDeadlock("return none robot in scene=$sceneid")
                continue
            }

            //find depends
            val dl = rl.map { DeadlockModel(it.robotId, toGetBlockers(it, rl)) }
            val result = DeadlockModel.hasDeadlockLoop(dl)
            if (result.isEmpty()) {
                logToDetectDeadlock("return none deadlock in scene=$sceneid")
                continue
            }
            // Only the first loop found is handled in each scan.
            val deadlock = result.first()

            if (deadlock.isEmpty()) {
                logToDetectDeadlock("return scene=$sceneid: deadlock.isEmpty")
                continue
            }

            //pick log, has not expired?
            val log = picklogs.getIfPresent(sceneid)
            // A pick that is still fresh stays in force, so each scene gets at most one new random
            // choice per fresh period.
            if (log != null && !log.expired(gDetectDuration)) {
                logToDetectDeadlock("return scene=$sceneid: picklog not expired")
                continue
            }

            //always add pick log for other robots than the previous pick
            val picked = deadlock
                .filterNot { log != null && it == log.robotid }
                .randomOrNull()
                ?.also {
                    picklogs.put(sceneid, PickLog(sceneid, it))
                }

            // picked is null when the loop holds only the previous pick; then no new log is
            // written and the old one stays.
            if (null != picked) {
                logToDetectDeadlock("WARNING scene=$sceneid deadlock=$deadlock picked=$picked")
            }
        }
    }

    fun toGetBlockers(robot: SmartAgv2403, rl: List<SmartAgv2403>): List<Long> {
        val duration = Duration.ofSeconds(3)
        //TODO-Q: 当两个机器人都已经停下来的时候，怎么办？

        val set = robot.getInternalProperty("blockerset") as? BlockerSet
            ?: return emptyList()

        // Reads the blocker ids with a 3-second duration; a robot without a BlockerSet property
        // has no blockers.
        val bl = set.get(duration)
        // Keeps a blocker only if it is in the scene list, online, UTILIZED and idle; an offline
        // blocker, for example, drops out and so cannot close a loop.
        return bl.filter { id ->
            rl.any {
                it.robotId == id
                    && it.isOnline()
                    && it.dutyflag == RobotDutyFlag.UTILIZED // busy
                    && it.robotstate().idle() // idle
            }
        }
    }

    fun afterRunThen_200_hookSystemEvents() {
        // Registers onBeforePlanning for BeforeCollectingObstaclesEvent with the value 88.0.
        EventBusService.hook(BeforeCollectingObstaclesEvent::class, 88.0,
            ::onBeforePlanning)
    }

    fun onBeforePlanning(e: BeforeCollectingObstaclesEvent) {
        if (e.cancelled) return
        // Events already cancelled, or carrying a new goal, are left untouched.
        if (e.newgoal != null) return

        val robot = e.robot
        val sceneid = robot.info.sceneId
        val robotid = robot.robotId
        val picklog = picklogs.getIfPresent(sceneid) ?: return
        if (picklog.expired(gDetectDuration)) return

        //skip myself
        if (picklog.robotid == robotid) {
            // While the pick is fresh, the picked robot itself has its event cancelled.
            e.cancelled = true
            logOnBeforePlanning(e, "cancelled: picklog.robotid == $robotid")
            return
        }

        val fl = RobotLsmService.friendsof(sceneid, robotid)
        if (fl.isEmpty()) return

        val agv = fl
            .find { it.robotId == picklog.robotid }
            ?: return

        // 若对方无响应/（无负载且不在执行任务）, 继续?
        if (agv.isOffline()
            || (agv.dutyflag != RobotDutyFlag.UTILIZED)) return

        //resume
        if (!agv.robotstate().idle()) return

        // Other robots see the picked robot as an obstacle tagged rule88 only while it is online,
        // UTILIZED and idle, the same conditions used for blockers.
        e.obstacles += Obstacle(agv.robotId.toInt(),
            0.0, agv.collisionshape(), "rule88")
        logOnBeforePlanning(e, "adding robot ${agv.robotId} " +
            "as obstacle")
    }

    private fun logToStartDetectTimer(msg: Any?) {
        // Scan-level logs go to the root table with id 0; the per-robot log below uses the robot
        // table and the robot id.
        InfluxLogger.log(InfluxTable.root, 0,
            javaClass.simpleName, "toStartDetectTimer", msg)
    }

    private fun logToDetectDeadlock(msg: Any?) {
        InfluxLogger.log(InfluxTable.root, 0,
            javaClass.simpleName, "toDetectDeadlock", msg)
    }

    private fun logOnBeforePlanning(e: BeforeCollectingObstaclesEvent, msg: Any?) {
        InfluxLogger.log(InfluxTable.robot, e.robot.robotId,
            javaClass.simpleName, "onBeforePlanning", msg)
    }
}
