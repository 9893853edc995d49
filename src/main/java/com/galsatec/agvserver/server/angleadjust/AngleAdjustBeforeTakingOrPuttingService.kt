/*
 * Decides, when a QueryAngleAdjustEvent arrives, whether a robot must rotate its chassis to one of
 * the point's heading angles before taking or putting. If so, it cancels the event and sends a
 * chassis rotate command. run raises afterRun once, and afterRunThen_100_toHookEvents registers
 * the handler on the event bus. The last rotation is stored on the robot as a context bean. A
 * repeat query for the same task and point within 30 seconds is then let through if that rotation
 * succeeded, no move followed and the miss is within tolerance.
 */
package com.galsatec.agvserver.server.angleadjust

import com.galsatec.agvserver.server.batchpicking.AdjustAngleLog
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideForwardCmd
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.rcs.service.commandresult.CommandResultWatchService
import com.galsatec.agvserver.server.staticrules.rules.Rule79AdjustAngleAtWorkingPoint
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.strings.DoubleExtension
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

object AngleAdjustBeforeTakingOrPuttingService : Runnable {
    fun log(robotid: Long, method: String, msg: Any?) =
        InfluxLogger.log(InfluxTable.robot, robotid, this::class.java.simpleName, method, msg)

    fun raise(e: String, vararg args: Any) =
        EventHelper.raise(this, e, *args)

    private val runflag = AtomicBoolean(false)
    override fun run() {
        // compareAndSet lets only the first call through, so afterRun is raised at most once.
        if (!runflag.compareAndSet(false, true))
            return

        raise("afterRun")
    }

    fun afterRunThen_100_toHookEvents() {
        EventBusService.hook(QueryAngleAdjustEvent::class, this::onQueryAngleAdjustEvent)
    }

    fun onQueryAngleAdjustEvent(e: QueryAngleAdjustEvent) {
        val robot = e.robot
        val point = e.point
        // Only the first enabled rule for the robot's scene is used; with none, the event passes
        // uncancelled.
        val rule = Rule79AdjustAngleAtWorkingPoint.cachedlist.bysceneid(e.robot.info.sceneId).firstOrNull { it.enabled }
        if (rule == null) {
            e.logEvent("return none rule79.enabled")
            return
        }

        // An empty area list means the rule covers the whole scene.
        if (rule.areas.isNotEmpty()) {
            if(rule.areas.none { it.covers(point.x, point.y) }) {
                e.logEvent("return outside rule79.areas")
                return
            }
        }

        val hl = e.point.headingAngles()
        if (hl.isEmpty()) {
            e.logEvent("return point.heading is null")
            return
        }

        val taskid = robot.taskid()
        val pointid = point.pointId
        val a0 = robot.chasangle()
        // Picks the heading nearest the chassis angle, e.g. chassis 85 with headings 0 and 90
        // gives a1 = 90 and delta 5.
        val a1 = hl.minByOrNull { abs(PointHelper.getInterAngle(it, a0)) }
        if (a1 != null) {
            val delta = abs(PointHelper.getInterAngle(a0, a1))
            val gMinAngleMiss = rule.min_angle_miss
            // A miss within min_angle_miss needs no rotation.
            if (delta <= gMinAngleMiss) {
                e.logEvent("return angle already matched: ${DoubleExtension.format(a0, 1)} to ${DoubleExtension.format(a1, 1)}")
                return
            }

            val gMaxAngleMiss = rule.max_angle_miss
            // A miss this large is not corrected: the event is cancelled and no command is sent.
            if (delta >= gMaxAngleMiss) {
                e.cancelled = true
                e.logEvent("WARNING delta >= gMaxAngleMiss(${DoubleExtension.format(gMaxAngleMiss, 1)}): ${DoubleExtension.format(a0, 1)} to ${DoubleExtension.format(a1, 1)}")
                return
            }

            val gMaxAllowMiss = rule.max_allow_miss

            val log = getLastAdjustAngleLog(robot)
            val gExpireDuration = Duration.ofSeconds(30)
            // A log for another task or point falls through to a new rotation.
            if (log.taskid == taskid && log.pointid == pointid) {
                if (!log.expired(gExpireDuration)) {
                    // The earlier rotation counts only if its task number reports success;
                    // otherwise a new one is sent.
                    if (CommandResultWatchService.succeeded(robot.robotId, log.taskno)) {
                        val cl = robot.historycmdlist()
                        // 判断是否存在在执行时间的修正指令之后有下达移动指令, 如果有，那么需要下达新的修正指令
                        val hasMoveCmd = cl.filter { it.timenanos >= log.timenanos }.any { it.cmd is ChasForwardCmd || it.cmd is ChasBackwardCmd || it.cmd is ChasRotateCmd || it.cmd is SideForwardCmd || it.cmd is SideBackwardCmd }
                        if (!hasMoveCmd) { //在角度矫正之后没有执行过移动命令
                            if (delta <= gMaxAllowMiss) { //并且角度小于容差范围
                                e.logEvent("return already succeeded")
                                return
                            }

                            // After this warning, control falls through and a fresh rotation is
                            // sent.
                            e.logEvent("WARNING adjusted but still not matched: ${DoubleExtension.format(a0, 1)} to ${DoubleExtension.format(a1, 1)}")
                        }
                    }
                }
            }

            // Every path that sends a rotation also cancels the event.
            e.cancelled = true
            val radarmode = if (point.radaron()) 1 else 0
            val cmd = ChasRotateCmd(withTray = false, angle = a1, mode = radarmode, cmdno = robot.inccmdno())
            e.logEvent("cmd=${cmd}")
            // The log is stored before sending, keyed by the command's taskNo, so the next query
            // can check its result.
            setAdjustAngleLog(robot, AdjustAngleLog(taskid = taskid, pointid = pointid, taskno = cmd.taskNo))
            robot.toSendRcsCmd(cmd)
        } else {
            e.logEvent("WARNING hl.minByOrNull is null")
        }
    }

    fun getLastAdjustAngleLog(robot: SmartAgv2403): AdjustAngleLog =
        robot.require("${this::class.java.simpleName}.${AdjustAngleLog::class.java.simpleName}") { AdjustAngleLog(taskid = robot.taskid()) }

    fun setAdjustAngleLog(robot: SmartAgv2403, log: AdjustAngleLog) {
        robot.setcontextbean("${this::class.java.simpleName}.${AdjustAngleLog::class.java.simpleName}", log)
    }

    /**
     * Tags each message with the handler's name and the event's robot id.
     */
    private fun QueryAngleAdjustEvent.logEvent(msg: Any?) {
        AngleAdjustBeforeTakingOrPuttingService.log(robot.robotId, "onQueryAngleAdjustEvent", msg)
    }

}
