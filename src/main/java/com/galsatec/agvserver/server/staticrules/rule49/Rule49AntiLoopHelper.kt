/*
 * Detects when a robot keeps commanding moves between the same one or two destinations, and blocks
 * one of them by adding an obstacle at that scene point. run() registers applyRule49 as a hook on
 * BeforeCollectingObstaclesEvent. For each event, applyRule49 checks that the robot stands inside
 * an enabled Rule49EnableAntiLoop area for its scene, then asks detectMovingLoop to inspect the
 * robot's command history. Each robot keeps an AntiLog under a per-robot key, which limits
 * blocking to a random time window per loop.
 */
package com.galsatec.agvserver.server.staticrules.rule49

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideForwardCmd
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent
import com.galsatec.agvserver.server.staticrules.StaticRulesPlanningService
import com.galsatec.agvserver.server.staticrules.rules.Rule49EnableAntiLoop
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToLong
import kotlin.random.Random

object Rule49AntiLoopHelper : Runnable {
    private val runflag = AtomicBoolean(false)
    private fun info(robotid: Long, method: String, msg: Any = "called") = InfluxLogger.log(InfluxTable.robot, robotid, this::class.java.simpleName, method, msg)
    fun raise(e: String, vararg args: Any) = EventHelper.raise(this, e, *args)
    override fun run() {
        // The compareAndSet guard makes only the first run() call register the hook, so repeated
        // calls never add duplicate handlers.
        if (!runflag.compareAndSet(false, true)) return
        EventBusService.hook(BeforeCollectingObstaclesEvent::class, this::applyRule49)
    }

    fun keyOfAntiLog() = "${this::class.java.simpleName}.antilog"
    /**
     * Creates the AntiLog the first time a robot asks for it and returns the same instance on
     * later events.
     */
    fun getAntiLog(robot: SmartAgv2403): AntiLog = robot.require(keyOfAntiLog()) { AntiLog() }

    data class AntiLog(
        var seconds: Long = Random.nextLong(3, 7),
        var since: Long = Helpers.now(),
        var points: Set<Long> = setOf(),
    ) {
        fun expired(): Boolean {
            // Example: with seconds = 4, calls within 4000 ms of since return false; the first
            // later call closes the log and returns true.
            if ((Helpers.now() - since) < TimeUnit.SECONDS.toMillis(seconds)) return false
            close()
            return true
        }

        fun open(pl: Set<Long>) {
            seconds = Random.nextLong(1, 8)
            since = Helpers.now()
            points = pl
        }

        fun close() {
            // With since = 0 and no points, the next loop with any points reopens the log in
            // applyRule49.
            since = 0L
            points = setOf()
        }
    }

    fun applyRule49(e: BeforeCollectingObstaclesEvent) {
        val robot = e.robot
        val x = robot.posx()
        val y = robot.posy()
        val ruleset = Rule49EnableAntiLoop.cachedlist.bysceneid(e.robot.info.sceneId)
        if (ruleset.none { it.enabled && it.area.covers(x, y) }) return
        val context = LoopContext()
        val antilog = getAntiLog(e.robot)
        if (!detectMovingLoop(e.robot, context)) {
            antilog.close()
            return
        }
        val pl = context.pointlist.map { it.pointId }
        // The window restarts only when a loop point is new, so repeated events for the same loop
        // keep the original timer.
        if (pl.any { it !in antilog.points }) antilog.open(pl.toSet())
        logRule49(e, "WARNING moving loop detected")
        // The point farthest from the robot's current position is the one blocked.
        val model = context.pointlist.maxByOrNull {
            PointHelper.getPoint2PointDistance(x, y, it.x, it.y)
        }
        // An obstacle is added only while the window is open, and a null model happens when no
        // destination matched a scene point.
        if (model != null && !antilog.expired()) {
            logRule49(e, "antiloop ${model}")
            StaticRulesPlanningService.addSafeObstacle(e, model.x, model.y, "antiloop")
        }
    }

    data class LoopContext(
        var pointlist: List<PointModel> = listOf(),
    )

    fun detectMovingLoop(
        robot: SmartAgv2403,
        context: LoopContext,
    ): Boolean {
        /**
         * The last 18 history entries must all be moves or rotations, so any other command in that
         * span means no loop.
         */
        val cmdlist = robot.historycmdlist().tail(18)
        if (cmdlist.isEmpty()) return false
        if (!cmdlist.all { it.cmd is ChasForwardCmd || it.cmd is ChasBackwardCmd || it.cmd is LiftRevolveCmd || it.cmd is ChasRotateCmd || it.cmd is SideForwardCmd || it.cmd is SideBackwardCmd }) return false
        val MIN_MOVE_TIMES = 4
        /**
         * Only the last four translation moves count, and fewer than four found means no loop.
         */
        val movelist = cmdlist.filter { it.cmd is ChasForwardCmd || it.cmd is ChasBackwardCmd || it.cmd is SideForwardCmd || it.cmd is SideBackwardCmd }.takeLast(MIN_MOVE_TIMES)
        if (movelist.isEmpty() || movelist.size < MIN_MOVE_TIMES) return false
        val xylist = movelist.mapNotNull { rc ->
            when (val cmd = rc.cmd) {
                is ChasBackwardCmd -> doubleArrayOf(cmd.dstX, cmd.dstY)
                is ChasForwardCmd -> doubleArrayOf(cmd.dstX, cmd.dstY)
                is SideBackwardCmd -> doubleArrayOf(cmd.dstX, cmd.dstY)
                is SideForwardCmd -> doubleArrayOf(cmd.dstX, cmd.dstY)
                else -> null
            }
        }.distinctBy { xyKey(it) }
        /**
         * xyKey example: (1.23, 4.56) rounds to 12 and 46, giving (12 shl 20) or 46 = 12582958.
         */
        val xykeylist = xylist.map { xyKey(it) }.toSet()
        val MIN_DEST_COUNT = 2
        /**
         * Four moves alternating between A and B give 2 keys, which counts as a loop, while three
         * distinct destinations do not.
         */
        if (xykeylist.size > MIN_DEST_COUNT) return false
        val scene = robot.scenemodel()
        /**
         * Destinations with no matching scene point are dropped, so pointlist can be shorter than
         * xylist or empty.
         */
        context.pointlist = xylist.mapNotNull { scene.pointOf(it[0], it[1]) }.distinctBy { it.pointId }
        return true
    }

    private fun logRule49(e: BeforeCollectingObstaclesEvent, msg: Any) {
        info(e.robot.robotId, "applyRule49", msg)
    }

    // packs x and y, rounded to 0.1, into one key
    private fun xyKey(it: DoubleArray) = (it[0] * 10).roundToLong() shl 20 or (it[1] * 10).roundToLong()
}
