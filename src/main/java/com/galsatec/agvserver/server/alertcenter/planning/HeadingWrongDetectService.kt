package com.galsatec.agvserver.server.alertcenter.planning

import com.galsatec.agvserver.server.collections.SizeLimitedLinkedQueue
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.AfterPlanningFailedEvent
import com.galsatec.agvserver.server.event.AfterPlanningSuccessEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers
import com.galsatec.common.service.ServiceBase
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

/**
 * Detect robot's heading is wrong.
 *
 * hook robot's planning resutl, if failed, append to queue.
 * if there are 3 fail planning in 10 sconds, raise heading error.
 * a planning ok inside that time keeps the error from being raised, and closes a raised error.
 */
object HeadingWrongDetectService : ServiceBase() {
    val lc = LoggingConfing()

    /**
     * Per-robot queue of recent planning results; a robot idle for 3 days loses its history.
     */
    val cachedDetectLogs = CacheBuilder.newBuilder()
        .expireAfterAccess(3, TimeUnit.DAYS)
        .build<Long, SizeLimitedLinkedQueue<DetectLog>>()

    /**
     * Per-robot open-error flag; a missing entry reads as false.
     */
    val cachedErrorState = CacheBuilder.newBuilder()
        .expireAfterAccess(3, TimeUnit.DAYS)
        .build<Long, Boolean>()

    data class LoggingConfing(
        @Volatile
        var a1: Boolean = false,
        @Volatile
        var a2: Boolean = false,
        @Volatile
        var a3: Boolean = false,
        @Volatile
        var a4: Boolean = false,
        @Volatile
        var a5: Boolean = false,
    )

    data class DetectLog(
        val robotid: Long,
        val planningflag: Boolean,
        val timenanos: Long = Helpers.nanos()
    ) {
        fun expired(timeout_seconds: Long): Boolean {
            val now = Helpers.nanos()
            // True once the log is at least timeout_seconds old, e.g. logged at 1s with timeout 10
            // is expired at 11s.
            return timenanos + TimeUnit.SECONDS.toNanos(timeout_seconds) <= now
        }
    }

    fun log(method: String, robotid: Long, msg: Any?) {
        InfluxLogger.log(
            table = InfluxTable.robot,
            robotid = robotid,
            classtag = this::class.java.simpleName,
            methodtag = method,
            msg = msg
        )
    }

    /**
     * Hooks the failed and success planning events to this service.
     */
    fun afterRunThen_100_toHookEvents() {
        EventBusService.hook(AfterPlanningFailedEvent::class, this::afterPlanningFailed)
        EventBusService.hook(AfterPlanningSuccessEvent::class, this::afterPlanningOk)
    }

    fun afterPlanningFailed(e: AfterPlanningFailedEvent) {
        val robot = e.robot
        // Only idle robots are checked; a failure while busy is not counted.
        if (robot.robotstate?.idle() != true) {
            if (lc.a1) logAfterPlanningFailed(e, "return !robot.idle")
            return
        }
        val pos = robot.pos()
        if (pos == null) {
            if (lc.a2) logAfterPlanningFailed(e, "return robot.pos null")
            return
        }
        val info = robot.scenemodel().info
        val faccuracy = info.maxAngleMiss
        //check whether position's leaving path contains any similar with our heading(or reversed heading)
        val robot_ha = robot.chasangle()
        // Not wrapped into 0..360, so a chassis angle of 270 gives 450; angleequals must accept
        // that range.
        val robot_reverse_ha = robot.chasangle() + 180
        // A leaving path matching the heading (forward) or reversed heading (backward) within
        // maxAngleMiss means the failure is not a heading problem.
        val hasma = pos.leavingPathList.any {
            //if forward flag is set, and it's angle is equals with robot's direction
            (it.forwardFlag && PointHelper.angleequals(
                it.angle(),
                robot_ha,
                faccuracy
            )) ||
                    //if backward flag is set, and it's angle is equals with robot's reverse direction
                    (it.backwardFlag && PointHelper.angleequals(
                        it.angle(),
                        robot_reverse_ha,
                        faccuracy
                    ))
        }

        //if still has matched angle, it means that point process failed is an normal failure,
        //ignore it
        if (hasma) {
            if (lc.a3) logAfterPlanningFailed(e, "return pos.leaving.any")
            return
        }
        //afterwards, the point process failed caused by heading error, need to be detect it
        if (lc.a4) logAfterPlanningFailed(e, "WARNING heading error pos=$pos")
        //adding a 32 size queue to cache logs
        val dl = cachedDetectLogs.get(robot.robotId) { SizeLimitedLinkedQueue(32) }
        if (dl != null) {
            dl.add(DetectLog(robot.robotId, false))
            //the conditions are: in 10 seconds, have 3 fail logs, and none success logs
            val timeout_seconds = 10L
            // Only failures inside the last 10 seconds count; with at most 32 entries kept, older
            // ones may already be evicted.
            val nl = dl.queue().filter { !it.expired(timeout_seconds) }
            // A success logged inside the window blocks raising, since every counted entry must be
            // a failure; three failures at 0s, 4s and 9s raise, a success at 5s does not.
            if (nl.size >= 3 && nl.all { it.planningflag == false }) {
                //to raise a heading error
                toRaiseHeadingError(robot)
                return
            }
            if (lc.a5) logAfterPlanningFailed(e, "return confirm check")
        }
    }


    /**
     * Reads as false for robots never seen, and stores that false.
     */
    fun hasHeadingError(robotid: Long): Boolean = cachedErrorState.get(robotid) { false }

    fun setHeadingError(robotid: Long, flag: Boolean) {
        cachedErrorState.put(robotid, flag)
    }

    fun toRaiseHeadingError(robot: SmartAgv2403) {
        val robotid = robot.robotId
        // Already raised for this robot, so the event is not sent twice until a success clears it.
        if (hasHeadingError(robotid)) {
            return
        }
        logToRaiseHeadingError(robotid, "begin")
        // Set before raising so a failure arriving during the raise does not raise again.
        setHeadingError(robotid, true)
        val err = ErrorEntryState(PlanningErrors.AgvHeadingError, "AgvHeadingError")
        EventBusService.raise(
            PlanningErrorEvent(
                robotid = robotid,
                closeflag = false,
                err = err,
                taskid = robot.taskid()
            )
        )
    }

    fun afterPlanningOk(e: AfterPlanningSuccessEvent) {
        val robot = e.robot
        val dl = cachedDetectLogs.get(robot.robotId) { SizeLimitedLinkedQueue(32) }
        // Logged as a success entry so later failures inside the window cannot reach the
        // all-failure condition.
        dl?.add(DetectLog(robot.robotId, true))
        // Closing is sent only when an error is open, so successes without a prior error raise
        // nothing.
        if (!hasHeadingError(robot.robotId)) return
        logAfterPlanningOk(e, "closing heading error")
        setHeadingError(robot.robotId, false)
        val err = ErrorEntryState(PlanningErrors.AgvHeadingError, "AgvHeadingError")
        EventBusService.raise(
            PlanningErrorEvent(
                robotid = robot.robotId,
                closeflag = true,
                err = err,
                taskid = robot.taskid()
            )
        )
    }

    private fun logAfterPlanningFailed(
        e: AfterPlanningFailedEvent,
        msg: Any?,
    ) {
        log("afterPlanningFailed", e.robot.robotId, msg)
    }

    private fun logToRaiseHeadingError(robotid: Long, msg: Any?) {
        log("toRaiseHeadingError", robotid, msg)
    }

    private fun logAfterPlanningOk(e: AfterPlanningSuccessEvent, msg: Any?) {
        log("afterPlanningOk", e.robot.robotId, msg)
    }
}
