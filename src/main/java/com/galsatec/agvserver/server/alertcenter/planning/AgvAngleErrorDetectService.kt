/*
 * Turns per-robot angle-error reports into an immediate alarm command and a periodically scanned
 * error state. Each AgvAngleErrorEvent appends a timestamp to the shared detection, then tries
 * toRaiseAlarm, which sends a RaiseAlarmCmd to an idle, utilized robot at most once per 30
 * seconds. A three-second timer raises afterTimerTicked, which drives the detection's scan that
 * marks or clears the planning error.
 */
package com.galsatec.agvserver.server.alertcenter.planning

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.AfterSentRaiseAlarmCmdEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.agvcmd.RaiseAlarmCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.common.Helpers
import com.galsatec.common.objects.Mutable
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.timer.TimerService
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object AgvAngleErrorDetectService : ServiceBase() {

    /**
     * The ::log reference resolves to the two-argument overload, so detection messages go to the
     * root table under robot id 0.
     */
    val detection = AgvErrorDetection(
        PlanningErrors.AgvAngleError,
        ::log
    )

    fun log(robotid: Long, method: String, msg: Any?) {
        InfluxLogger.log(
            InfluxTable.robot,
            robotid,
            this::class.java.simpleName,
            method,
            msg,
        )
    }

    fun log(method: String, msg: Any?) {
        InfluxLogger.log(
            InfluxTable.root,
            0L,
            this::class.java.simpleName,
            method,
            msg,
        )
    }

    /**
     * A robot's queue is created on first lookup and pushes change it in place, so the 24-hour
     * expiry counts from creation, after which an empty queue allows sending again.
     */
    private val gAlarmCache = CacheBuilder.newBuilder()
        .expireAfterWrite(24, TimeUnit.HOURS)
        .build<Long, SizeLimitedQueue<AlarmLog>>()

    private fun getAlarmQueue(robotid: Long): SizeLimitedQueue<AlarmLog> {
        return gAlarmCache[robotid, { SizeLimitedQueue(8) }]
    }

    /**
     * Sending is allowed when the queue has no tail entry or that entry is at least 30 seconds
     * old.
     */
    private fun isAllowSending(robotid: Long): Boolean {
        val q = getAlarmQueue(robotid)
        return q.tail().let {
            it == null || it.expired()
        }
    }

    fun afterRunThen_100_toHookEvents() {
        EventBusService.hook(
            AgvAngleErrorEvent::class,
            ::handleAgvAngleErrorEvent
        )
    }

    /**
     * The timestamp is appended before the alarm attempt, and the alarm does not wait for the
     * three-hit confirmation.
     */
    fun handleAgvAngleErrorEvent(e: AgvAngleErrorEvent) {
        detection.toAppendErrorLog(e.robotid)
        toRaiseAlarm(e.robotid)
    }

    fun toRaiseAlarm(robotid: Long) {

        if (!isAllowSending(robotid)) {
            logToRaiseAlarm(robotid, "return not allow sending")
            return
        }

        val robot = RobotLsmService.get(robotid)
        if (robot == null) {
            logToRaiseAlarm(robotid, "return robot not found")
            return
        }

        val state = robot.robotstate()
        if (state == null) {
            logToRaiseAlarm(robotid, "return state not found")
            return
        }

        // A command goes out only when chassis and lift are both idle and the robot is utilized;
        // otherwise the attempt is only logged.
        if (state.chasidle()
            && state.liftidle()
            && robot.dutyflag == RobotDutyFlag.UTILIZED
        ) {
            robot.send {
                val cmd = RaiseAlarmCmd(
                    41310,
                    "角度偏离告警",
                    robot.inccmdno(),
                )
                logToRaiseAlarm(robotid, "cmd=$cmd")
                robot.toSendRcsCmd(cmd)
                // The AlarmLog is pushed only after a command is sent, so refused attempts never
                // start the 30-second quiet period.
                getAlarmQueue(robotid).push(AlarmLog(robotid))
                EventBusService.raise(
                    AfterSentRaiseAlarmCmdEvent(robot, cmd, this@AgvAngleErrorDetectService)
                )
            }
        } else {
            logToRaiseAlarm(robotid, "return robot not in idle+idle+utilized state")
            return
        }

    }

    fun afterRunThen_200_toStartScanTimer() {
        val busyflag = Mutable(false)
        TimerService.timer(
            TimeUnit.SECONDS.toMillis(3),
        ) {
            // Every tick hands over the same busyflag, and an exception from the raised event is
            // caught and logged as a warning instead of leaving the timer callback.
            Helpers.launchwhenidle(busyflag) {
                runCatching {
                    raise("afterTimerTicked")
                }.onFailure {
                    logStartScanTimer("WARNING ${it.message}")
                }
            }
            true
        }
    }

    fun afterTimerTickedThen_100_toScanErrorState() {
        detection.toScanErrorState()
    }

    private fun logToRaiseAlarm(robotid: Long, msg: Any?) {
        log(robotid, ::toRaiseAlarm.name, msg)
    }

    private fun logStartScanTimer(msg: Any?) {
        log("toStartScanTimer", msg)
    }

    data class AlarmLog(
        val robotid: Long,
        val timenanos: Long = Helpers.nanos(),
    ) {
        fun expired(): Boolean {
            // Example: an alarm logged at 100 s counts as expired from 130 s on.
            return timenanos + TimeUnit.SECONDS.toNanos(30L) <= Helpers.nanos()
        }
    }
}
