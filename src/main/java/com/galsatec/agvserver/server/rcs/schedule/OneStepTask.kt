/*
 * Runs one robot command as a chain of steps, each ending by raising a named event through
 * EventHelper rather than calling the next step directly. The steps are: confirm the robot is
 * online (or poll until it is), send the command, poll until the chassis reports the same task
 * number, save a TaskLog, then poll for the command result. Progress lives in shared mutable
 * flags: mFailedFlag stops each polling timer at its next check and mFinishedFlag marks success.
 * The nested Service keeps one task per robot id and cancels the previous task when a new one is
 * registered.
 */
package com.galsatec.agvserver.server.rcs.schedule

import com.galsatec.agvserver.server.constant.RobotTolerance
import com.galsatec.agvserver.server.domain.TaskLog
import com.galsatec.agvserver.server.domain.store.RobotSessionStore
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.RobotControlService
import com.galsatec.agvserver.server.rcs.service.commandresult.CommandResultWatchService
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.timer.TimerService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.slf4j.LoggerFactory

/**
 * Being a data class, equals and hashCode cover only cmd and timeoutSeconds; the handle, flags and
 * robot id are ignored, so two tasks built from equal commands compare equal.
 */
data class OneStepTask(val cmd: IRcsCmd,
                       val timeoutSeconds: Long = RobotTolerance.MaxTaskSeconds.value.toLong()
) {
    companion object {
        val logger = LoggerFactory.getLogger(OneStepTask::class.java.simpleName)
        /**
         * Seeded with the current time and incremented once per instance, so each task gets a
         * distinct handle that tags its log lines.
         */
        val HANDLES = AtomicLong(Helpers.now())
    }

    private val handle = HANDLES.incrementAndGet()
    /**
     * Start of the timeout window, set at construction and reset when the command is sent, so the
     * wait for the robot and the wait for the result are timed separately.
     */
    private var since = Helpers.now()
    private var robotId = 0L

    private fun info(msg: Any?) {
        if (logger.isInfoEnabled && msg != null) {
            logger.info("<${javaClass.simpleName}-${handle}> ${msg}")
        }
    }

    private fun raise(e: String, vararg args: Any?) {
        info("raise ${e}")
        EventHelper.raise(this, e, *args)
    }

    private var mFailedFlag = false
    val isFailed: Boolean get() = mFailedFlag

    private var mFinishedFlag = false
    val isSuccess: Boolean get() = mFinishedFlag

    /**
     * Example: since = 1_000_000 ms and timeoutSeconds = 60 give a deadline of 1_060_000 ms, and
     * the task counts as timed out from that instant on.
     */
    private fun timeout(): Boolean {
        return Helpers.now() >= (since + TimeUnit.SECONDS.toMillis(timeoutSeconds))
    }

    object Service {
        private val tasks = ConcurrentHashMap<Long, OneStepTask>()

        init {
            // Every 10 seconds, purge finished or failed tasks through Helpers.launch; returning
            // true keeps this timer repeating.
            TimerService.timer(TimeUnit.SECONDS.toMillis(10)) {
                Helpers.launch {
                    clean()
                }
                true
            }
        }

        private fun clean() {
            tasks.filter {
                it.value.mFailedFlag || it.value.mFinishedFlag
            }.forEach {
                tasks.remove(it.key)
            }
        }

        /**
         * Replacing a robot's task first cancels the old one, so its polling timers see
         * mFailedFlag and stop.
         */
        fun register(robotId: Long, task: OneStepTask) {
            val existing_task = tasks.get(robotId)
            if (existing_task != null) existing_task.cancel()
            tasks.set(robotId, task)
        }

        fun cancel(robotId: Long) {
            val task = tasks.get(robotId)
            if (task != null) {
                task.cancel()
            }
        }
    }

    /**
     * Fixes the robot id that every later step polls, registers the task, then hands control to
     * goon through Helpers.launch.
     */
    fun start(robotId: Long) {
        info("start robot=${robotId} ${this}")
        this.robotId = robotId
        Service.register(robotId, this)
        Helpers.launch {
            goon()
        }
    }

    /**
     * Cancelling only sets a flag: running timers notice it on their next tick, and nothing is
     * sent to the robot.
     */
    fun cancel() {
        info("cancel called")
        mFailedFlag = true
    }

    private fun goon() {
        info("goon")
        if (mFailedFlag) {
            info("goon, canceled")
            return
        }
        raise("afterGoon")
    }

    /**
     * Online here needs both a recent robot state and a session in RobotSessionStore; a recent
     * state without a session still leads to afterOffline.
     */
    fun afterGoonThenCheckOnline() {
        info("CheckOnline")
        if (RobotStateWatchService.isOnline(robotId)) {
            // 内部小车，这里检查连接
            val session = RobotSessionStore.getByRobotID(robotId)
            if (session != null) {
                raise("afterRobotOnline")
                return
            }
            else {
                info("CheckOnline, session not found: $robotId")
            }
        }
        info("afterGoonThenCheckOnline, offline")
        raise("afterOffline")
    }

    /**
     * Generation counter: each wait call bumps it, and a timer whose captured flag no longer
     * matches stops, so only the newest wait loop keeps polling.
     */
    private var iWaitFlag = 0;
    fun afterOfflineThenWaitOnline() {
        iWaitFlag++;
        val flag = iWaitFlag
        TimerService.timer(
            TimeUnit.SECONDS.toMillis(5)
        ) {
            info("afterOfflineThenWaitOnline")

            // 标记已有新任务，无需继续循环

            if (mFailedFlag || (flag != iWaitFlag)) {
                info("afterOfflineThenWaitOnline, canceled")
                return@timer false
            }

            // 重试超时，任务失败
            if (timeout()) {
                // Marks failure without raising any event; it shows only through isFailed.
                mFailedFlag = true
                info("afterOfflineThenWaitOnline, timeout")
                return@timer false
            }
            // 小车上线检查
            else if (RobotStateWatchService.isOnline(robotId)) {
                // 内部小车，这里检查连接
                val session = RobotSessionStore.getByRobotID(robotId)
                if (session != null) {
                    info("afterOfflineThenWaitOnline, online")
                    raise("afterRobotOnline")
                    return@timer false
                }
            }
            info("afterOfflineThenWaitOnline, offline")
            flag == iWaitFlag
        }
    }

    /**
     * Clears success and restarts the timeout window before sending, so the later polls time out
     * relative to the send; mTaskNo is copied from cmd after sending.
     */
    fun afterRobotOnlineThenRunCmd() {
        info("RunCmd")
        mFinishedFlag = false
        since = Helpers.now()
        RobotControlService.send(robotId, cmd)
        info("RunCmd, cmd=${cmd} no=${cmd.taskNo}")
        mTaskNo = cmd.taskNo
        raise("afterSendingCmd")
    }

    /**
     * 发送Cmd后，轮询小车状态，直到底盘任务号与所发任务号一致
     */
    private var mTaskNo: Long = 0
    private var mTaskNoFlag = false
    fun afterSendingCmdThenRecheckTaskNo() {
        info("afterSendCmdThenRecheckTaskNo")
        // Polls every 100 ms until the chassis task number from RobotStateWatchService equals
        // mTaskNo, the timeout passes, or the task is cancelled.
        TimerService.timer(TimeUnit.MILLISECONDS.toMillis(100)) {
            // 超时，任务失败
            if (timeout()) {
                mFailedFlag = true
                info("afterSendCmdThenRecheckTaskNo, timeout")
                return@timer false
            } else if (RobotStateWatchService.getChasTaskNo(robotId) == mTaskNo) {
                // Set before raising, so this timer stops instead of raising the event a second
                // time.
                mTaskNoFlag = true
                Helpers.launch {
                    raise("afterRecheckingTaskNo")
                }
                return@timer false
            }
            if (mFailedFlag || mTaskNoFlag) {
                return@timer false
            }
            true
        }
    }

    /**
     * The saved log is passed on with the event, so the result wait can update and re-save the
     * same record.
     */
    fun afterRecheckingTaskNoThenSaveTaskLog() {
        info("afterRecheckTaskNoThenSaveTaskLog")
        val rcsCmd = cmd
        val carId = robotId
        val log = TaskLog()
        log.robotId = carId
        log.taskNo = rcsCmd.taskNo
        log.cmd = rcsCmd.toString()
        TaskLog.save(log)
        raise("afterSavingTaskLog", log)
    }

    fun afterSavingTaskLogThenWaitTaskResult(task: TaskLog) {
        info("WaitTaskResult, ${task}")
        // Each 100 ms tick either records a timeout (status code 4, errMsg "timeout", saved
        // through Helpers.launch) or asks for the outcome; failure is checked first, so
        // afterTaskFinished is raised only when no failure was seen.
        TimerService.timer(TimeUnit.MILLISECONDS.toMillis(100)) {
            if (timeout()) {
                info("WaitTaskResult, timeout")
                task.statusCode = 4
                task.errMsg = "timeout"
                Helpers.launch {
                    TaskLog.save(task)
                }
                mFailedFlag = true
            } else {
                checkTaskResult(task)
            }
            if (mFailedFlag) {
                info("WaitTaskResult, canceled")
                return@timer false
            } else if (mFinishedFlag) {
                info("WaitTaskResult, finished")
                raise("afterTaskFinished")
                return@timer false
            }
            if (mFailedFlag || mFinishedFlag) {
                return@timer false
            }
            true
        }
    }

    /**
     * Success is checked before failure, so a result reported as both counts as success; if
     * neither is known yet, the flags stay unchanged and the caller polls again.
     */
    private fun checkTaskResult(log: TaskLog) {
        if (CommandResultWatchService.succeeded(log.robotId, log.taskNo)) {
            info("checkTaskResult, task done")
            mFinishedFlag = true
            return
        } else if (CommandResultWatchService.failed(log.robotId, log.taskNo)) {
            mFailedFlag = true
            info("checkTaskResult, WARN task error")
            return
        }
    }
}
