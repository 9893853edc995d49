/*
 * Checks each planned chassis move against the enabled fork-height zones of the robot's scene, and
 * cancels the move when the fork is outside the allowed band. onBeforeChasMoving plans the path
 * and keeps only the zones that the path covers. It then lets the move pass, cancels it with a
 * conflict alert, or cancels it and sends a lift command toward the band. Two per-robot maps carry
 * state from one event to the next: when the robot started waiting, and the last lift command
 * sent. Each call opens or closes the alerts, so a later passing check closes alerts that are
 * still open.
 */
package com.galsatec.agvserver.server.fork_height_zone

import com.galsatec.agvserver.server.alertcenter.planning.ErrorEntryState
import com.galsatec.agvserver.server.alertcenter.planning.PlanningErrorCollectService
import com.galsatec.agvserver.server.alertcenter.planning.PlanningErrors
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.agvcmd.LiftRevolveCmd
import com.galsatec.agvserver.server.rcs.event.BeforeChasMovingEvent
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule110ForkHeightZone
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.strings.DoubleExtension.format
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 静态规则-货叉高度区域限高。
 *
 * 1. 取路径经过的已开启区域，有效下限取各区域下限最大值，有效上限取各区域上限最小值；
 * 2. 上下限冲突时取消移动并告警；
 * 3. 货叉高度不在 [下限-miss, 上限+miss] 内时取消移动并下发升降指令，超时则告警。
 */
object Rule110ForkHeightZoneService : Runnable {
    /**
     * Guards run so "afterRun" is raised only by the first caller, even under concurrent calls.
     */
    private val runflag = AtomicBoolean(false)
    /**
     * Keyed by robotId and read by allowSendLift for throttling; cleared whenever the robot is in
     * band, no zone applies, or zones conflict.
     */
    private val lastLiftCmd = ConcurrentHashMap<Long, LiftCmdLog>()
    /**
     * Helpers.nanos time of the first out-of-band event for a robot; the lift timeout is measured
     * from here, not from the latest retry.
     */
    private val waitSince = ConcurrentHashMap<Long, Long>()

    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        if (!runflag.compareAndSet(false, true)) {
            return
        }
        raise("afterRun")
    }

    fun log(method: String, robotId: Long, msg: Any?) {
        InfluxLogger.log(InfluxTable.robot, robotId, javaClass.simpleName, method, msg)
    }

    fun afterRunThen_100_toHookEvents() {
        EventBusService.hook(BeforeChasMovingEvent::class, 110.0, ::onBeforeChasMoving)
    }

    fun onBeforeChasMoving(e: BeforeChasMovingEvent) {
        // A move already cancelled by an earlier handler is skipped without touching state or
        // alerts.
        if (e.cancelled) return
        val robot = e.robot
        // With no known position there is no path to check, so the move is allowed.
        val pos = robot.pos() ?: return
        val scene = robot.scenemodel()
        val zones = Rule110ForkHeightZone.cachedlist.bysceneid(scene.sceneid)
            .filter { it.enabled && !it.area.isEmpty() }
        if (zones.isEmpty()) {
            clearRobotState(robot)
            return
        }
        val pathPoints = shortestPathPoints(robot, pos, e.dst)
        val hit = zones.filter { zone -> pathPoints.any { p -> zone.area.covers(p.x, p.y) } }
        if (hit.isEmpty()) {
            clearRobotState(robot)
            return
        }
        // Example: zones [100,500] and [200,400] give band [200,400]; zones [100,200] and
        // [300,500] give 300 > 200, a conflict that no fork height can satisfy.
        val effMin = hit.maxOf { it.heightMin }
        val effMax = hit.minOf { it.heightMax }
        if (effMin > effMax) {
            e.cancelled = true
            raiseConflictAlert(robot, true, "effMin=${effMin.format(2)} > effMax=${effMax.format(2)} zones=${hit.map { it.name }}")
            waitSince.remove(robot.robotId)
            lastLiftCmd.remove(robot.robotId)
            logBeforeChasMoving(robot, "cancel conflict zones=${hit.map { it.name }} effMin=${effMin.format(2)} effMax=${effMax.format(2)}")
            return
        }
        raiseConflictAlert(robot, false, null)
        val miss = hit.maxOf { it.miss }
        // Tolerance and timeout take the largest value of the hit zones; a timeout of 0 or less
        // still counts as 1 second.
        val liftTimeoutS = hit.maxOf { it.lift_timeout_s }.coerceAtLeast(1L)
        val lift = robot.robotstate().liftPos.toDouble()
        val lo = effMin - miss
        val hi = effMax + miss
        // Example: band [200,400] with miss 10 accepts lift 195; lift 185 is below 190, so the
        // move is cancelled and the target becomes 200.
        if (lift in lo..hi) {
            waitSince.remove(robot.robotId)
            lastLiftCmd.remove(robot.robotId)
            raiseTimeoutAlert(robot, false, null)
            return
        }
        e.cancelled = true
        // The target is the nearest band edge, not the middle of the band.
        val target = if (lift < lo) effMin else effMax
        val now = Helpers.nanos()
        val since = waitSince.computeIfAbsent(robot.robotId) { now }
        // Once exceeded, the alert is re-raised on every later event until the fork reaches the
        // band; the move stays cancelled meanwhile.
        if (now - since >= TimeUnit.SECONDS.toNanos(liftTimeoutS)) {
            raiseTimeoutAlert(robot, true, "lift=${lift.format(2)} target=${target.format(2)} timeout=${liftTimeoutS}s")
        }
        val state = robot.robotstate()
        // No new command is sent while the lift is still busy; the move is simply cancelled again.
        if (!state.liftidle()) {
            logBeforeChasMoving(robot, "cancel waiting lift idle lift=${lift.format(2)} target=${target.format(2)}")
            return
        }
        if (!allowSendLift(robot.robotId, target, now)) {
            logBeforeChasMoving(robot, "cancel throttle lift=${lift.format(2)} target=${target.format(2)}")
            return
        }
        robot.toSendRcsCmd(
            LiftRevolveCmd(target, state.boardOrientation.coerceIn(-90.0, 90.0), 0)
        )
        // Recorded after sending, so allowSendLift throttles repeats of this exact target.
        lastLiftCmd[robot.robotId] = LiftCmdLog(target, now)
        logBeforeChasMoving(robot, "cancel+lift lift=${lift.format(2)} → ${target.format(2)} range=[${effMin.format(2)},${effMax.format(2)}]±${miss.format(2)}")
    }

    private fun shortestPathPoints(robot: SmartAgv2403, pos: PointModel, dst: PointModel): List<PointModel> {
        val sp = robot.scenemodel().findShortestPath(
            pos,
            dst,
            robot.chasangle().roundToInt(),
            0,
            emptySet(),
            robot.info.canSideMove()
        ) ?: return listOf(pos, dst).distinctBy { it.pointId }
        return sp.pointList.takeIf { it.isNotEmpty() } ?: listOf(pos, dst).distinctBy { it.pointId }
    }

    // 同一目标高度的升降指令至少间隔 2 秒才重发
    private fun allowSendLift(robotId: Long, target: Double, now: Long): Boolean {
        val last = lastLiftCmd[robotId] ?: return true
        // A target that differs by more than 0.001 is sent at once, without waiting.
        if (abs(last.target - target) > 0.001) return true
        return now - last.nanos >= TimeUnit.SECONDS.toNanos(2)
    }

    /**
     * Called when no zone applies, so both alerts for this robot are closed and the wait timer
     * restarts on the next out-of-band event.
     */
    private fun clearRobotState(robot: SmartAgv2403) {
        waitSince.remove(robot.robotId)
        lastLiftCmd.remove(robot.robotId)
        raiseConflictAlert(robot, false, null)
        raiseTimeoutAlert(robot, false, null)
    }

    private fun conflictError(robot: SmartAgv2403) =
        ErrorEntryState(
            PlanningErrors.ForkHeightZoneError,
            "rule110-conflict-${robot.robotId}",
            "${robot.robotId}号车 货叉高度区域限高冲突，请在地图配置停车检查点分段"
        )

    private fun timeoutError(robot: SmartAgv2403) =
        ErrorEntryState(
            PlanningErrors.ForkHeightZoneError,
            "rule110-timeout-${robot.robotId}",
            "${robot.robotId}号车 货叉高度区域举升超时"
        )

    private fun raiseConflictAlert(robot: SmartAgv2403, open: Boolean, detail: String?) {
        if (open && detail != null) log("raiseConflictAlert", robot.robotId, detail)
        // open=true inserts the alert and false closes it; the robotId in the key gives each robot
        // its own alert entry.
        PlanningErrorCollectService.toInsertOrCloseAlertEvent(robot.robotId, !open, conflictError(robot))
    }

    private fun raiseTimeoutAlert(robot: SmartAgv2403, open: Boolean, detail: String?) {
        if (open && detail != null) log("raiseTimeoutAlert", robot.robotId, detail)
        PlanningErrorCollectService.toInsertOrCloseAlertEvent(robot.robotId, !open, timeoutError(robot))
    }

    private fun logBeforeChasMoving(robot: SmartAgv2403, msg: Any?) =
        log("onBeforeChasMoving", robot.robotId, msg)

    /**
     * Target height and Helpers.nanos time of the last lift command sent to a robot.
     */
    data class LiftCmdLog(val target: Double, val nanos: Long)
}
