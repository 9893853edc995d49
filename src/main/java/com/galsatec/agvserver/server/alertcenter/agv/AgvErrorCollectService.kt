/*
 * Turns the error-code lists carried in robot state messages into open and close alert events, and
 * fills in box details on box-validation alert logs before they are written. A single error state
 * per robot, kept in an expiring cache, is diffed against each new report. Each open event gets
 * the robot's current task id and command numbers; each close event gets task id 0. Both handlers
 * run from the event bus only after afterrunthen_100_hookevents has registered them.
 */
package com.galsatec.agvserver.server.alertcenter.agv

import com.galsatec.agvserver.server.alertcenter.AlertEvent
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforeInsertAgvAlertLogEvent
import com.galsatec.agvserver.server.ioswap.IOSwapOrderExecutor
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.RobotStateMsg
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.common.service.ServiceBase
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object AgvErrorCollectService : ServiceBase() {
    /**
     * Holds one state per robot id. An entry unused for 24 hours is dropped, so the next message
     * for that robot starts from an empty list and raises every current error as new again.
     */
    private val cache: Cache<Long, AgvErrorState> =
        CacheBuilder.newBuilder()
            .expireAfterAccess(24, TimeUnit.HOURS)
            .build()

    /**
     * General messages go to the root table with -1 as the id, unlike the per-robot entries
     * written below.
     */
    private fun info(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    fun afterrunthen_100_hookevents() {
        EventBusService.hook(RobotStateMsg::class) { e ->
            handleRobotStateMsg(e)
        }

        EventBusService.hook(BeforeInsertAgvAlertLogEvent::class) { e ->
            handleBeforeInsertAgvAlertLog(e)
        }
    }

    internal fun handleRobotStateMsg(msg: RobotStateMsg) {
        // A null error list leaves the stored state untouched, while an empty list closes every
        // known error.
        val agvstate = msg.state ?: return
        val errlist = agvstate.errorList ?: return

        val errstate = getCachedErrorState(agvstate.robotId)
        // Locking on the per-robot state keeps two messages for the same robot from diffing
        // against the same old list and raising the same alerts twice.
        val changes = synchronized(errstate) {
            errstate.update(errlist)
        }

        if (changes.isempty()) {
            return
        }
        logHandleRobotStateMsg("changes=${changes}")

        changes.newlist.forEach { errcode ->
            EventBusService.raise(
                AlertEvent(
                    robotid = agvstate.robotId,
                    taskid = RobotLsmService.get(agvstate.robotId)?.taskid() ?: 0L,
                    errcode = errcode,
                    errmsg = null,
                    closeflag = false,
                    chascmdno = agvstate.chasTaskNo,
                    liftcmdno = agvstate.liftTaskNo
                )
            )
        }
        // Close events pass task id 0 and omit the command numbers.
        changes.dellist.forEach { errcode ->
            EventBusService.raise(
                AlertEvent(
                    robotid = agvstate.robotId,
                    taskid = 0,
                    errcode = errcode,
                    errmsg = null,
                    closeflag = true,
                )
            )
        }
    }

    private fun getCachedErrorState(robotid: Long): AgvErrorState {
        // The check-and-put runs under the cache lock so that concurrent callers for one robot
        // share one state object, which the lock in handleRobotStateMsg relies on.
        return synchronized(cache) {
            cache.getIfPresent(robotid) ?: run {
                AgvErrorState(robotid).apply {
                    cache.put(robotid, this)
                }
            }
        }
    }

    /**
     * 36207-料箱验证不通过
     */
    const val BOXCODE_VALIDATION_FAILED = 36207

    /**
     * Acts only on the box-validation code: it copies the box code and rgstaskid from the robot's
     * working target onto the log. An unknown robot leaves the log untouched.
     */
    fun handleBeforeInsertAgvAlertLog(e: BeforeInsertAgvAlertLogEvent) {
        if (e.log.errcode != BOXCODE_VALIDATION_FAILED) {
            return
        }

        val robot = RobotLsmService.get(e.log.robotid) ?: return
        val workingtarget = IOSwapOrderExecutor.getWorkingTarget(robot)
        if(workingtarget == null) {
            // The log fields stay as they were, and only a warning is recorded against the robot.
            logHandleBeforeInsertAgvAlertLog(e, "WARNING working target is null")
        } else {
            e.log.boxcode = workingtarget.box.boxcode
            e.log.wmstaskid = workingtarget.box.rgstaskid
            logHandleBeforeInsertAgvAlertLog(e, "boxcode=${e.log.boxcode} wmstaskid=${e.log.wmstaskid}")
        }
    }

    private fun logHandleRobotStateMsg(msg: Any) = info("handleRobotStateMsg", msg)

    private fun logHandleBeforeInsertAgvAlertLog(e: BeforeInsertAgvAlertLogEvent, msg: Any) {
        InfluxLogger.log(InfluxTable.robot, e.log.robotid, this::class.java.simpleName, ::handleBeforeInsertAgvAlertLog.name, msg)
    }
}
