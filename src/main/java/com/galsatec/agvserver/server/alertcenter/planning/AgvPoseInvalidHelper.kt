/*
 * Decides when an idle robot's pose off any map point becomes a pose-invalid alert, and when to
 * send the robot an alarm command. raise acts only after calls have kept arriving with gaps under
 * 5 seconds for at least 5 seconds. It then lets BeforeAlertPoseInvalidEvent listeners cancel,
 * posts a live alert, opens the planning error entry and tries toRaiseAlarm. close resets that
 * window and closes the same entry. Per-robot state lives in two Guava caches: the call-timestamp
 * window, and the recent alarm sends used for the 30-second throttle.
 */
package com.galsatec.agvserver.server.alertcenter.planning

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.AfterSentRaiseAlarmCmdEvent
import com.galsatec.agvserver.server.event.BeforeAlertPoseInvalidEvent
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.agvcmd.RaiseAlarmCmd
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object AgvPoseInvalidHelper {
    private fun log(robotid: Long, method: String, msg: Any?) = InfluxLogger.log(InfluxTable.robot, robotid, javaClass.simpleName, method, msg)

    fun isValid(pos: PointModel?): Boolean = pos != null && !pos.isEmpty()

    private fun poseError(robot: SmartAgv2403) = ErrorEntryState(PlanningErrors.AgvPoseInvalidError, "${robot.robotId}号车 ")

    private val gAlarmCache = CacheBuilder.newBuilder()
        .expireAfterWrite(24, TimeUnit.HOURS)
        .build<Long, SizeLimitedQueue<AlarmLog>>()

    /**
     * These entries expire after 24 hours without access. gAlarmCache entries instead expire 24
     * hours after they were put in the cache.
     */
    private val gRaiseLogs = CacheBuilder.newBuilder()
        .expireAfterAccess(24, TimeUnit.HOURS)
        .build<Long, SizeLimitedQueue<Long>>()

    private val gRaiseThresholdNanos = TimeUnit.SECONDS.toNanos(5)

    private fun getAlarmQueue(robotid: Long) = gAlarmCache.get(robotid) { SizeLimitedQueue<AlarmLog>(8) }

    private fun isAllowSending(robotid: Long): Boolean {
        val last = getAlarmQueue(robotid).tail()
        return last == null || last.expired()
    }

    data class AlarmLog(val robotid: Long, val timenanos: Long = Helpers.nanos()) {
        /**
         * Example: a log written at time T counts as expired from T + 30 s onward, which allows
         * sending again.
         */
        fun expired(): Boolean = timenanos + TimeUnit.SECONDS.toNanos(30) <= Helpers.nanos()
    }

    fun getRaiseLogs(robotId: Long): SizeLimitedQueue<Long> =
        gRaiseLogs.get(robotId) { SizeLimitedQueue(32) }

    fun addRaiseLog(logs: SizeLimitedQueue<Long>, now: Long) {
        val tail = logs.tail()
        // A timestamp closer than 500 ms to the previous one is dropped, so rapid calls do not
        // fill the queue.
        if (tail == null || tail < now - TimeUnit.MILLISECONDS.toNanos(500)) {
            logs.push(now)
        }
    }

    fun raise(robot: SmartAgv2403, caller: String, codeLine: Int = 0) {
        // 车辆在动的时候，可能都不在点位上，不回报
        val robotstate = robot.robotstate
        if (!robotstate.chasidle() || !robotstate.liftidle()) return

        val now = Helpers.nanos()
        val logs = getRaiseLogs(robot.robotId)
        // A gap of 5 seconds or more since the last logged call starts the window over.
        val last = logs.tail()
        if (last != null && last <= now - gRaiseThresholdNanos) logs.clear()
        addRaiseLog(logs, now)

        val head = logs.head() ?: return
        // Example: with calls at 0, 1, 2, 3, 4 and 5 s, the window is kept. At 5 s the head, 0, is
        // not after 5 − 5 = 0, so the alert fires and the window restarts.
        if (head > now - gRaiseThresholdNanos) return
        logs.clear()

        val beforeEvent = BeforeAlertPoseInvalidEvent(robot, false)
        EventBusService.raise(beforeEvent)
        if (beforeEvent.cancelled) return

        EventBusService.raise(LiveAlertMsg(caller, codeLine, "${robot.robotId}号车 当前不在地图点位上", robot.robotId, robot.info.sceneId))
        // false opens the entry. close passes true with the same key built by poseError.
        PlanningErrorCollectService.toInsertOrCloseAlertEvent(robot.robotId, false, poseError(robot))
        toRaiseAlarm(robot)
    }

    fun close(robot: SmartAgv2403) {
        getRaiseLogs(robot.robotId).clear()
        PlanningErrorCollectService.toInsertOrCloseAlertEvent(robot.robotId, true, poseError(robot))
    }

    // 向车辆发送位姿非法报警
    private fun toRaiseAlarm(robot: SmartAgv2403) {
        // 上次报警30秒内不再发送
        if (!isAllowSending(robot.robotId)) {
            logRaiseAlarm(robot, "return not allow sending")
            return
        }
        // 掉线的车辆不用发送
        if (!robot.isOnline()) {
            logRaiseAlarm(robot, "return robot offline")
            return
        }

        robot.send {
            val cmd = RaiseAlarmCmd(PlanningErrors.AgvPoseInvalidError.errcode, "位姿非法", robot.inccmdno())
            logRaiseAlarm(robot, "cmd=$cmd")
            robot.toSendRcsCmd(cmd)
            // The 30-second throttle starts only when this block runs and records the send.
            getAlarmQueue(robot.robotId).push(AlarmLog(robot.robotId))
            EventBusService.raise(AfterSentRaiseAlarmCmdEvent(robot, cmd, this))
        }
    }

    private fun logRaiseAlarm(robot: SmartAgv2403, msg: Any?) = log(robot.robotId, "toRaiseAlarm", msg)
}
