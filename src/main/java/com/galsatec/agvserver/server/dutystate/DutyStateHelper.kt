/*
 * Tracks each robot's duty flag (IGNORED, RESPECTED, UTILIZED, NOTICED) and pauses, resumes and
 * cancels the robot's task as that flag changes. run hooks the event handlers once. Each robot
 * state sync is first recorded into a short per-robot history of chassis flags. A chain of checks
 * then either moves a ready robot to UTILIZED, or pauses a UTILIZED robot back to RESPECTED when
 * it goes offline or reports a fault. Pausing stores a PauseLog per task and caches the robot's
 * stack under a Redis key, and resuming refuses to continue unless the current stack matches that
 * cached one.
 */
package com.galsatec.agvserver.server.dutystate

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.ChasStateFlag
import com.galsatec.agvserver.server.constant.LiftStateFlag
import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.constant.SystemCaller
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.AfterDutyFlagChangedEvent
import com.galsatec.agvserver.server.event.AfterSentErrorResetCmdEvent
import com.galsatec.agvserver.server.event.AfterSentManualCmdEvent
import com.galsatec.agvserver.server.event.AfterSentRaiseAlarmCmdEvent
import com.galsatec.agvserver.server.ioswap.event.WmsNotifyFailedEvent
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.ResultData
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.movingtimeout.MovingTimeoutWatchService
import com.galsatec.agvserver.server.rcs.agvcmd.ErrorResetCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SetStackCmd
import com.galsatec.agvserver.server.rcs.event.AfterSyncRobotStateEvent
import com.galsatec.agvserver.server.rcs.event.AfterTaskBindingEvent
import com.galsatec.agvserver.server.rcs.event.BeforeTaskPausingEvent
import com.galsatec.agvserver.server.rcs.event.BeforeTaskResumingEvent
import com.galsatec.agvserver.server.rcs.event.TaskFailedEvent
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.agvserver.server.staticrules.rules.Rule85AutoResetAfterOnline
import com.galsatec.agvserver.server.staticrules.rules.Rule99EnableAutoResume
import com.galsatec.common.Helpers
import com.galsatec.common.Helpers.isNotTrue
import com.galsatec.common.Helpers.isTrue
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.json.GsonLib
import com.galsatec.common.timer.TimerService
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Singleton that holds the pause and duty-change caches for all robots. Its public pause, resume
 * and cancel entry points check their preconditions at once and hand the flag change itself to
 * robot.send.
 */
object DutyStateHelper : Runnable {

    /**
     * Guards run so that a second call returns without hooking every handler a second time.
     */
    private val runflag = AtomicBoolean(false)
    /**
     * PauseLog per task id, written when a robot is paused and read by toCheckAutoResume. An entry
     * is dropped 7 days after its last put, and a later pause of the same task replaces it.
     */
    private val cachedPauseLogs = CacheBuilder.newBuilder()
        .expireAfterWrite(7, TimeUnit.DAYS)
        .build<Long, PauseLog>()

    /**
     * One history queue of duty-flag changes per robot id, filled by onDutyFlagChanged and
     * expiring 7 days after it was written.
     */
    private val dutyChangedLogs = CacheBuilder.newBuilder()
        .expireAfterWrite(7, TimeUnit.DAYS)
        .build<Long, SizeLimitedQueue<DutyChangedLog>>()

    /**
     * The Guava loader creates a SizeLimitedQueue(32) on the first access for a robot, so callers
     * never get null.
     */
    fun getChangedLogs(robotId: Long): SizeLimitedQueue<DutyChangedLog>
        = dutyChangedLogs.get(robotId) { SizeLimitedQueue(32) }

    fun addChangedLog(log: DutyChangedLog) {
        getChangedLogs(log.robotid).push(log)
    }

    /**
     * Scans the robot's change history with lastOrNull, so it returns the last entry in queue
     * order whose new flag matches, or null if none does.
     */
    fun lastOf(robotId: Long, newFlag: RobotDutyFlag) =
        getChangedLogs(robotId).lastOrNull { it.newFlag == newFlag }

    data class DebugSetting(
        @Volatile var toCheckAutoResume: Boolean  = false,
    )

    val debugs: DebugSetting = DebugSetting()

    /**
     * Every log line goes to the robot table, tagged with the robot id, this object's simple class
     * name and the calling step.
     */
    private fun info(robotid: Long, method: String, msg: Any = "called") {
        InfluxLogger.log(
            InfluxTable.robot,
            robotid,
            javaClass.simpleName,
            method,
            msg
        )
    }

    /**
     * Raises a named event with this object as its source. handleTaskFailedEvent and topauserobot
     * use it with the keys that begin the afterTaskFailedThen_ and afterPausingRobotThen_ method
     * names.
     */
    fun raise(e: String, vararg args: Any?) = EventHelper.raise(this, e, *args)


    /**
     * Registers the seven bus handlers that drive this object. Nothing here reacts to robot events
     * until run has been called once.
     */
    override fun run() {
        if (!runflag.compareAndSet(false, true)) return
        EventBusService.hook<AfterSyncRobotStateEvent> { handleAfterSyncRobotStateEvent(it) }
        EventBusService.hook<TaskFailedEvent> { handleTaskFailedEvent(it) }
        EventBusService.hook<AfterSentManualCmdEvent> { handleAfterSentManualCmdEvent(it) }
        EventBusService.hook<AfterSentRaiseAlarmCmdEvent> { handleAfterSentRaiseAlarmCmdEvent(it) }
        EventBusService.hook<AfterSentErrorResetCmdEvent> { handleAfterSentErrorResetCmdEvent(it) }
        EventBusService.hook<AfterTaskBindingEvent> { handleAfterTaskBindingEvent(it) }
        EventBusService.hook<AfterDutyFlagChangedEvent> { onDutyFlagChanged(it) }
    }

    fun handleAfterTaskBindingEvent(e: AfterTaskBindingEvent) {
        // Only a task bound while already paused changes the flag. A bound task in any other
        // status leaves the flag untouched.
        if (e.taskinfo.statusId.toInt() != TaskStatus.paused.code) return
        if (!e.robot.info.maintenanceFlag && e.robot.dutyflag != RobotDutyFlag.NOTICED) {
            // 状态为 暂停的任务，意味着：发生了异常，需要运营介入干预
            logHandleAfterTaskBindingEvent(e, "WARNING task ${e.taskinfo.taskId}:${e.taskinfo.modelCode} is paused, dutyflag >> RESPECTED")
            // A paused task needs operator action, so the robot is held in RESPECTED, where the
            // resume checks apply. A robot under maintenance, or one already NOTICED, takes the
            // else branch and stays NOTICED.
            e.robot.dutyflag = RobotDutyFlag.RESPECTED
        } else {
            // 维修状态，不能改为已占用
            e.robot.dutyflag = RobotDutyFlag.NOTICED
            logHandleAfterTaskBindingEvent(e, "WARNING task ${e.taskinfo.taskId}:${e.taskinfo.modelCode} is paused under maintenance, keep NOTICED")
        }
    }

    fun handleTaskFailedEvent(e: TaskFailedEvent) {
        raise("afterTaskFailed", e)
    }

    /**
     * Lazily creates a per-robot queue of at most 5 chassis flags, stored on the robot under the
     * key "statequeue".
     */
    private fun SmartAgv2403.robotstatequeue(): SizeLimitedQueue<ChasStateFlag> =
        require("statequeue") { SizeLimitedQueue(5) }

    fun handleAfterSyncRobotStateEvent(e: AfterSyncRobotStateEvent)  {
        val robot = e.robot
        // A missing old state is treated as RobotState.empty, but a missing new state ends the
        // handling, since every check below needs it.
        val oldstate = e.oldState.let { it.get() ?: RobotState.empty }
        val newstate = e.newState.let { it.get() ?: return }
        // The old state is pushed before the new one. Because pushHistory skips a flag equal to
        // the queue's tail, one sync usually adds at most one new entry.
        pushhistorystate(robot, oldstate)
        pushhistorystate(robot, newstate)

        when (robot.dutyflag) {
            // An offline robot stays IGNORED until it comes online. It then gets its first real
            // flag: maintenance gives NOTICED, a virtual robot gives UTILIZED, and anything else
            // gives RESPECTED.
            RobotDutyFlag.IGNORED -> {
                if (robot.isOffline()) return
                if (robot.info.maintenanceFlag) { // 维修中
                    robot.dutyflag = RobotDutyFlag.NOTICED
                    logHandleAfterSyncRobotStateEvent(e, "maintenanceFlag, dutyflag >> NOTICED")
                } else if (robot.info.isVirtualRobot()) { // 虚拟小车默认设置为utilizing
                    robot.dutyflag = RobotDutyFlag.UTILIZED
                    logHandleAfterSyncRobotStateEvent(e, "virtual robot, dutyflag >> UTILIZED")
                } else { // 其他情况（真实小车）默认设置为 respected
                    robot.dutyflag = RobotDutyFlag.RESPECTED
                    logHandleAfterSyncRobotStateEvent(e, "real robot, dutyflag >> RESPECTED")
                }
            }

            RobotDutyFlag.RESPECTED -> {
                val statequeue = robot.robotstatequeue()
                // Builds the last two and last three history codes joined by commas. For example,
                // a queue ending charging, doing, idle gives "do,id" and "ch,do,id", which
                // toCheckChargingEnd matches. The checks below run in order, and the first one
                // that returns true ends this sync.
                val historystate2 = statequeue.tail(2).joinToString(",") { it.code }
                val historystate3 = statequeue.tail(3).joinToString(",") { it.code }
                val statelist = listOf(historystate2,historystate3)
                // 在线
                if (toCheckNormalOnline(robot, newstate, statelist)) return
                // 充电完成
                if (toCheckChargingEnd(robot, newstate, statelist)) return
                // 虚拟小车
                if (toCheckVirtualRobot(robot, newstate, statelist)) return
                // 恢复
                if (toCheckAutoResume(robot, newstate, statelist)) return
                // 检查是否需要自动复位
                if (toCheckAutoResetAfterOnline(robot, newstate, statelist)) return
            }

            RobotDutyFlag.NOTICED -> { // 处于维修状态 无需处理
            }

            // A UTILIZED robot is paused if it is offline. Otherwise it is paused if its fresh
            // state shows a fault or a non-working mode.
            RobotDutyFlag.UTILIZED -> { // 掉线或出错 暂停任务
                if (toCheckRobotOfflie(robot)) return
                if (toCheckRobotError(robot, newstate)) return
            }
        }
    }

    // 复位
    fun toCheckAutoResetAfterOnline(robot: SmartAgv2403, newstate: RobotState?, statelist: List<String>): Boolean {
        // Sends at most one error-reset command per sync and returns true only when it sent one.
        // The flag stays RESPECTED, so later syncs can still make the robot ready through the
        // earlier checks.
        if (robot.dutyflag != RobotDutyFlag.RESPECTED) {
            logToCheckAutoResetAfterOnline(robot, "robot.dutyflag != RESPECTED")
            return false
        }
        // Both the chassis and the lift must be in one of the listed failure or unavailable
        // states. A null state matches neither list and stops the check.
        val chasIn = listOf(ChasStateFlag.error.code, ChasStateFlag.idle.code, ChasStateFlag.notavaiable.code)
            .contains(newstate?.chasStateFlag)
        val liftIn = listOf(LiftStateFlag.error.code, LiftStateFlag.notavailable.code)
            .contains(newstate?.liftStateFlag)
        if (!chasIn || !liftIn) {
            logToCheckAutoResetAfterOnline(robot, "!(chas in (er,id,na), lift in (er,na))")
            return false
        }

        // check robot rules
        val x0 = robot.posx()
        val y0 = robot.posy()
        // Picks the first Rule85 rule in the robot's scene that lists this robot and whose area
        // covers its current position. That rule's retry_interval_seconds later limits how often
        // resets are sent.
        val rule = Rule85AutoResetAfterOnline.cachelist.bysceneid(robot.info.sceneId)
            .flatMap { it.rulelist }
            .firstOrNull { it.robots.contains(robot.robotId) && it.area.covers(x0, y0) }
        if (rule == null) {
            logToCheckAutoResetAfterOnline(robot, "none rule85")
            return false
        }
        if (newstate?.autoResetAllowed() != true) {
            logToCheckAutoResetAfterOnline(robot, "!autoResetPermission")
            return false
        }

        // record and recheck
        AutoResetLoggingService.addCheckLog(robot.robotId)
        if (!AutoResetLoggingService.recheckMarkLog(robot.robotId)) {
            logToCheckAutoResetAfterOnline(robot, "!recheckMarkLog")
            return false
        }

        // The sent log is recorded before the command goes out. The next attempt is therefore
        // timed from this send, even if the command fails later.
        if (AutoResetLoggingService.isEnoughTimeSinceLastSent(robot.robotId, rule.retry_interval_seconds)) {
            AutoResetLoggingService.addSentLog(robot.robotId)
            // inccmdno gives the command its sequence number.
            val cmd = ErrorResetCmd(0, robot.inccmdno())
            logToCheckAutoResetAfterOnline(robot, "cmd=$cmd")
            robot.toSendRcsCmd(cmd)
            return true
        } else {
            logToCheckAutoResetAfterOnline(robot,"!allowedToSend")
            return false
        }
    }

    /**
     * Moves an idle RESPECTED robot to UTILIZED when it is online, its state is fresh, and its
     * task is empty or processing. With RCS_CHECK_STACK_WHEN_ONLINE set, every box slot must also
     * be blank. An empty box list passes that test, because all is true for an empty list.
     */
    fun toCheckNormalOnline(robot: SmartAgv2403, newstate: RobotState?, statelist: List<String>): Boolean {
        if (robot.dutyflag != RobotDutyFlag.RESPECTED) return false
        if (newstate?.idle() != true) return false
        val task = robot.task()
        val condlist = mutableMapOf(
            "online" to robot.isOnline(),
            "state-updated" to robot.isStateUpToDate(),
            "task-status" to  (task.isempty() || task.statusId.toInt() == TaskStatus.processing.code),
        )
        if (RCSEnv.RCS_CHECK_STACK_WHEN_ONLINE) {
            condlist["stack-empty"] = BoxCodeList.ofstring(robot.robotstate().stackingState)
                .all { it.isBlank() }
        }
        // The map keeps a name for each condition, so the log line shows which one failed.
        return if (condlist.values.all { it }) {
            robot.dutyflag = RobotDutyFlag.UTILIZED
            logToCheckNormalOnline(robot, "dutyflag >> UTILIZED")
            true
        } else {
            logToCheckNormalOnline(robot, "return condlist=$condlist")
            false
        }
    }

    fun toCheckChargingEnd(robot: SmartAgv2403, newstate: RobotState?, statelist: List<String>): Boolean {
        if (robot.dutyflag != RobotDutyFlag.RESPECTED) return false
        // Matches a charge followed by idle, with at most one doing step either between them or
        // after them. Each pattern is checked against both the two-entry and the three-entry
        // history string.
        val flaglist = listOf("ch,id", "ch,do,id", "ch,id,do")
        val ischargingend = statelist.any { flaglist.contains(it) }
        if (!ischargingend) return false
        // 是否满电
        val ispowerfull = true
        val condlist = mapOf(
            "ispowerfull" to ispowerfull,
            "isonline" to robot.isOnline(),
            "isstateupdated" to robot.isStateUpToDate(),
        )
        return if (condlist.values.all { it }) {
            robot.dutyflag = RobotDutyFlag.UTILIZED
            logToCheckChargingEnd(robot, "dutyflag >> UTILIZED")
            true
        } else {
            logToCheckChargingEnd(robot, "return condlist=$condlist")
            false
        }
    }

    /**
     * A virtual robot needs no online or freshness test, only an idle state and no bound task.
     */
    fun toCheckVirtualRobot(robot: SmartAgv2403, newstate: RobotState?, statelist: List<String>): Boolean {
        if (robot.dutyflag != RobotDutyFlag.RESPECTED) return false
        if (!robot.info.isVirtualRobot()) return false
        if (newstate?.idle() != true) return false
        if (!robot.task().isempty()) return false
        robot.dutyflag = RobotDutyFlag.UTILIZED
        logToCheckVirtualRobot(robot, "dutyflag >> UTILIZED")
        return true
    }

    /**
     * Resumes a task that was paused automatically, once the robot has passed this check on every
     * sync for the scene's Rule99 waiting time. It returns true as soon as a resume is attempted,
     * whatever resumeduty returned.
     */
    fun toCheckAutoResume(robot: SmartAgv2403, newstate: RobotState?, statelist: List<String>): Boolean {
        if (robot.dutyflag != RobotDutyFlag.RESPECTED) return false
        if (newstate?.idle() != true) {
            logToCheckAutoResumeDebug(robot, "return newstate?.idle() != true")
            return false
        }
        if (!robot.isStateUpToDate()) {
            logToCheckAutoResumeDebug(robot, "return !robot.isStateUpToDate()")
            return false
        }
        val task = robot.task()
        // A bound task must already be paused in the task store, or nothing is resumed.
        if (task.isnotempty() && !TaskInfoService.istaskpaused(task.taskId)) {
            logToCheckAutoResumeDebug(robot,"WARNING !TaskInfoService.istaskpaused")
            return false
        }
        // With no cached PauseLog for the task, the method returns quietly. Tasks paused by a user
        // are logged with PauseReason.User and are skipped just below.
        val pauselog = cachedPauseLogs.getIfPresent(task.taskId) ?: return false
        if (pauselog.reason != PauseReason.Auto) {
            logToCheckAutoResumeDebug(robot, "return pause.reason != auto")
            return false
        }
        // Every sync that reaches this point adds a passing record. These records form the
        // evidence window that is checked below.
        pauselog.rechecklogs.push(RecheckLog(true))
        val now = Helpers.nanos()
        val paddingSeconds = 3L
        val waitingSeconds = Rule99EnableAutoResume.seconds(robot.info.sceneId)
        if (waitingSeconds <= 0L) {
            logToCheckAutoResumeDebug(robot, "return rule99.seconds <= 0")
            return false
        }
        // Keeps at most the last 150 records that fall within waiting+3 seconds of now. For
        // example, with a waiting time of 10 s at now=100 s, the window starts at 87 s. Records at
        // 88 and 95 s give a minimum of 88 s, which is later than 90 s, so the method returns
        // "still waiting". A record at 89 s would let it pass.
        val rlogs = pauselog.rechecklogs.tail(150)
            .takeLastWhile { it.timenanos >= now - TimeUnit.SECONDS.toNanos(waitingSeconds + paddingSeconds) }
        if (!rlogs.all { it.passflag }) {
            logToCheckAutoResumeDebug(robot, "return !rlogs.all pass")
            return false
        }
        val timenanos = rlogs.minOf { it.timenanos }
        if (timenanos > now - TimeUnit.SECONDS.toNanos(waitingSeconds)) {
            logToCheckAutoResumeDebug(robot, "return still waiting")
            return false
        }
        // Blocks a new attempt within 10 s of the last one. The timestamp is set before resumeduty
        // runs, so a failed resume also starts the cooldown.
        if (pauselog.resumenanos + TimeUnit.SECONDS.toNanos(10) >= now) {
            logToCheckAutoResumeDebug(robot, "return cooling down")
            return false
        }
        pauselog.resumenanos = now
        val result = resumeduty(robot)
        logToCheckAutoResumeInfo(robot,"auto resume ${pauselog.taskid}: $result")
        return true
    }

    /**
     * Pauses a UTILIZED robot as soon as it is reported offline. Robots with any other flag are
     * left to the other checks.
     */
    fun toCheckRobotOfflie(robot: SmartAgv2403): Boolean {
        if (robot.dutyflag != RobotDutyFlag.UTILIZED) return false
        if (!robot.isOffline()) return false
        logToCheckRobotOfflie(robot, "offline, topauserobot")
        topauserobot(robot, PauseReason.Auto)
        return true
    }

    fun toCheckRobotError(robot: SmartAgv2403, newstate: RobotState?): Boolean {
        if (robot.dutyflag != RobotDutyFlag.UTILIZED) return false
        if (!robot.isStateUpToDate()) return false
        // Each entry is null when the state is null. The any test needs a real true, so a null
        // state never pauses the robot.
        val flaglist = listOf(
            newstate?.error(),
            newstate?.batteryreplacing(),
            newstate?.charging(),
            newstate?.offline(),
            newstate?.notavaiable(),
        )
        return if (flaglist.any { it == true }) {
            logToCheckRobotError(robot, "er/cb/ch/of/na, dutyflag >> RESPECTED")
            topauserobot(robot, PauseReason.Auto)
            return true
        } else false
    }

    /**
     * Records the new state's chassis mode in the short history. The when picks the first
     * predicate that is true, in the order written. A null state pushes nothing.
     */
    private fun pushhistorystate(robot: SmartAgv2403, state: RobotState?) {
        val statequeue = robot.robotstatequeue()
        fun pushHistory(flag: ChasStateFlag) {
            // A flag equal to the current tail is skipped, so the queue holds changes rather than
            // repeats.
            if (statequeue.tail() != flag) {
                statequeue.push(flag)
                logPushHistoryState(robot, "${flag.name}=${flag.code}")
            }
        }
        when {
            state?.notavaiable().isTrue() -> pushHistory(ChasStateFlag.notavaiable)
            state?.idle().isTrue() -> pushHistory(ChasStateFlag.idle)
            state?.doing().isTrue() -> pushHistory(ChasStateFlag.doing)
            state?.error().isTrue() -> pushHistory(ChasStateFlag.error)
            state?.batteryreplacing().isTrue() -> pushHistory(ChasStateFlag.batteryreplacing)
            state?.offline().isTrue() -> pushHistory(ChasStateFlag.offline)
            state?.charging().isTrue() -> pushHistory(ChasStateFlag.charging)
        }
    }

    fun pausetask(taskid: Long): ResultData {
        // Finds the first robot whose stack contains the task and pauses it on behalf of a user.
        // It fails if no robot holds the task.
        val robot =  RobotLsmService.firstOrNull { it.taskinstack(taskid) } ?: return ResultData.failed("该任务尚未绑定AGV")
        // check robot
        return pauseduty(robot, PauseReason.User)
    }

    /**
     * Rejects the call unless the robot is online, has a task and is UTILIZED or NOTICED. The
     * succeeded result is returned after handing topauserobot to robot.send, without looking at
     * what topauserobot then did.
     */
    fun pauseduty(robot: SmartAgv2403, reason: PauseReason = PauseReason.User): ResultData {
        if (!robot.isOnline()) {
            val data = ResultData.failed("指定小车不在线")
            loggePauseduty(robot, data)
            return data
        }
        // check task
        if (robot.task().isempty()) {
            val data = ResultData.failed("指定小车未绑定任务")
            loggePauseduty(robot, data)
            return data
        }
        // 任务状态是执行中
        if (robot.dutyflag !in listOf(RobotDutyFlag.UTILIZED, RobotDutyFlag.NOTICED)) {
            val data = ResultData.failed("该任务不在执行状态")
            loggePauseduty(robot, data)
            return data
        }
        robot.send { topauserobot(robot, reason) }
        val succeeded = ResultData.succeeded
        loggePauseduty(robot, succeeded)
        return succeeded
    }

    /**
     * The task is marked paused before the flag is checked, so this step also runs when the flag
     * then proves not pausable. A NOTICED robot keeps its flag, and a UTILIZED robot drops to
     * RESPECTED. Both raise BeforeTaskPausingEvent before their change, clear the target point,
     * and then raise afterPausingRobot.
     */
    private fun topauserobot(robot: SmartAgv2403, reason: PauseReason = PauseReason.User) {
        // mark task paused
        toMarkTaskPaused(robot)

        when (robot.dutyflag) {
            RobotDutyFlag.NOTICED -> { // 维修状态
                EventBusService.raise(BeforeTaskPausingEvent(robot))
                // keep
                val state = robot.robotstate()
                logTopauserobot(robot, "stack=${state?.stackingState} reason=$reason keep NOTICED")
                robot.setTargetPoint(robot.scenemodel(), PointModel.gEmptyPoint, PointModel.gEmptyPoint)
                raise("afterPausingRobot", robot, reason)
            }
            RobotDutyFlag.UTILIZED -> { // 任务暂停
                EventBusService.raise(BeforeTaskPausingEvent(robot))
                // dutyflag
                robot.dutyflag = RobotDutyFlag.RESPECTED
                val state = robot.robotstate()
                logTopauserobot(robot, "stack=${state?.stackingState} reason=$reason dutyflag >> RESPECTED")
                robot.setTargetPoint(robot.scenemodel(), PointModel.gEmptyPoint, PointModel.gEmptyPoint)
                raise("afterPausingRobot", robot, reason)
            }
            else -> logTopauserobot(robot, "dutyflag(${robot.dutyflag}) not pausable")
        }
    }

    /**
     * Its name begins with the afterPausingRobot key raised by topauserobot. The stored reason
     * decides later whether toCheckAutoResume may resume the task.
     */
    fun afterPausingRobotThen_100_toLogPauseReason(robot: SmartAgv2403, reason: PauseReason) {
        // 缓存暂停信息，用于自动恢复
        val task = robot.task()
        cachedPauseLogs.put(task.taskId, PauseLog.of(robot, reason))
    }

    /**
     * Caches the stack at once. While the lift is busy, it caches the stack again once the lift
     * turns idle. The timer callback returns false to stop and true to be called again. Stopping
     * happens when the flag leaves RESPECTED, when the lift turns idle, or after 30 s.
     */
    fun afterPausingRobotThen_200_doTrackLiftAndStack(robot: SmartAgv2403, reason: PauseReason) {
        // 实时监控升降状态并缓存车内储位信息，升降闲置后再次缓存，超过 30 s 退出
        doCacheRobotStack(robot)
        if (!isLiftBusy(robot)) {
            logDoTrackLiftAndStack(robot, "return lift not busy")
            return
        }
        val since = Helpers.now()
        val timeoutSeconds = 30L
        val timerStopped = false
        val timerWaiting = true
        TimerService.timer(100) {
            when {
                robot.dutyflag != RobotDutyFlag.RESPECTED -> {
                    logDoTrackLiftAndStack(robot, "return dutyflag != RESPECTED")
                    timerStopped
                }
                isLiftIdle(robot) -> {
                    doCacheRobotStack(robot)
                    val state = robot.robotstate()
                    logDoTrackLiftAndStack(robot, "return lift idle, stack=${state?.stackingState}")
                    timerStopped
                }
                isLiftTimeout(since, timeoutSeconds) -> {
                    logDoTrackLiftAndStack(robot, "return lift timeout")
                    timerStopped
                }
                isLiftBusy(robot) -> {
                    logDoTrackLiftAndStack(robot,"return waiting: lift busy")
                    timerWaiting
                }
                else -> {
                    logDoTrackLiftAndStack(robot,"return waiting: default")
                    timerWaiting
                }
            }
        }
    }

    /**
     * A single Redis key per robot, shared by doCacheRobotStack, the SetStackCmd handler and
     * resumeduty.
     */
    private fun getRedisKeyOfStacks(robotid: Long) = "robot:stacking:$robotid"

    fun resumetask(taskid: Long): ResultData {
        val robot =  RobotLsmService.firstOrNull { it.taskinstack(taskid) } ?: return ResultData.failed("该任务尚未绑定AGV")
        return resumeduty(robot)
    }

    /**
     * Accepts a resume only for an online robot that is RESPECTED, UTILIZED or NOTICED, whose
     * state is fresh and idle, and whose current stack equals the cached stack.
     */
    fun resumeduty(robot: SmartAgv2403): ResultData {
        if (!robot.isOnline()) {
            val data = ResultData.failed("小车不在线, 任务无法继续")
            logResumeduty(robot, data)
            return data
        }
        // 任务状态是暂停
        if (robot.dutyflag !in listOf(RobotDutyFlag.RESPECTED, RobotDutyFlag.UTILIZED, RobotDutyFlag.NOTICED)) {
            val data = ResultData.failed("小车不是暂停/就绪/维护状态, 任务无法继续")
            logResumeduty(robot, data)
            return data
        }
        if (robot.isStateUpToDate().isNotTrue()) {
            val data = ResultData.failed("信令尚未同步，请重试")
            logResumeduty(robot, data)
            return data
        }
        if (robot.robotstate().idle().isNotTrue()) {
            val data = ResultData.failed("车体不是就绪状态, 任务无法继续")
            logResumeduty(robot, data)
            return data
        }
        val service = RedisService.instance()
        // Without a Redis service or a stored key, the cached stack is read as "[]". It then
        // matches only a robot whose current stack is also empty.
        val cachedstack = getSortedStack(service?.get(getRedisKeyOfStacks(robot.robotId)))
        logResumeduty(robot, "cachedstack = $cachedstack")
        val currentstack = getSortedStack(robot.robotstate()?.stackingState)
        if (cachedstack != currentstack) {
            logResumeduty(robot, "cachedstack $cachedstack != currentstack $currentstack")
            val data = ResultData.failed("车内储位状态已改变，原储位："+cachedstack)
            logResumeduty(robot, data)
            return data
        }
        robot.send { toResumeRobotDuty(robot, cachedstack) }
        val succeeded = ResultData.succeeded
        logResumeduty(robot, succeeded)
        return succeeded
    }

    /**
     * Sorting makes the comparison ignore slot order. For example, boxes B then A and boxes A then
     * B both give "A, B".
     */
    private fun getSortedStack(stack: String?): String {
        return BoxCodeList.ofstring(stack ?: "[]").sorted().joinToString()
    }

    /**
     * Runs through robot.send and repeats the online, freshness, idle and stack checks at that
     * point. A change since resumeduty accepted the request only logs and leaves the flag as it
     * is.
     */
    private fun toResumeRobotDuty(robot: SmartAgv2403, cachedstack: String) {
        when (robot.dutyflag) {
            RobotDutyFlag.RESPECTED, RobotDutyFlag.NOTICED, RobotDutyFlag.UTILIZED -> {
                val condlist = listOf(
                    robot.isOnline(),
                    robot.isStateUpToDate(),
                    robot.robotstate().idle().isTrue(),
                )
                logToResumeRobotDuty(robot, "duty=${robot.dutyflag} online?=${condlist[0]}, state?=${condlist[1]}, idle?=${condlist[2]}")
                if (condlist.all { it }) {
                    val currentstack = getSortedStack(robot.robotstate()?.stackingState)
                    if (currentstack != cachedstack) {
                        logToResumeRobotDuty(robot, "cachedstack $cachedstack != currentstack $currentstack")
                        return
                    }
                    EventBusService.raise(BeforeTaskResumingEvent(robot))
                    robot.setTargetPoint(robot.scenemodel(), PointModel.gEmptyPoint, PointModel.gEmptyPoint)
                    // A robot still marked for maintenance returns to NOTICED rather than
                    // UTILIZED. The task is set back to processing only after the flag has
                    // changed.
                    robot.dutyflag = if (robot.info.maintenanceFlag) RobotDutyFlag.NOTICED else RobotDutyFlag.UTILIZED
                    logToResumeRobotDuty(robot, "stack = $cachedstack, dutyflag >> ${robot.dutyflag}")
                    toMarkTaskResume(robot)
                }
            }
            else -> logToResumeRobotDuty(robot, "dutyflag ${robot.dutyflag} not resumable")
        }
    }

    /**
     * Its name begins with the afterTaskFailed key raised by handleTaskFailedEvent. Every failed
     * task leads to an automatic pause.
     */
    fun afterTaskFailedThen_100_toPauseRobot(e: TaskFailedEvent)  {
        val robot = e.robot
        logAfterTaskFailedThen(e,"taskid=${robot.taskid()} dutyflag=${robot.dutyflag} cause=${e.cause}")
        // 任务暂停
        topauserobot(robot, PauseReason.Auto)
    }

    private fun toMarkTaskPaused(robot: SmartAgv2403) {
        // mark task as paused
        val taskid = robot.taskid()
        // A task id of zero or below means no task is bound, so no status is written.
        if (taskid > 0L) {
            // Passes paused as the first status code and processing as the second, together with
            // the current mileage. toMarkTaskResume passes the same two codes in swapped order.
            val paused = TaskInfoService.updateStatus(
                taskid,
                TaskStatus.paused.code,
                TaskStatus.processing.code,
                mileage = robot.mileage()
            )
            logToMarkTaskPaused(robot, "taskid=$taskid, paused?=$paused")
        }
    }

    private fun toMarkTaskResume(robot: SmartAgv2403) {
        val taskid = robot.taskid()
        if (taskid > 0L) {
            val resumed = TaskInfoService.updateStatus(
                taskid,
                TaskStatus.processing.code,
                TaskStatus.paused.code,
                mileage = robot.mileage()
            )
            logToMarkTaskResume(robot, "taskid=$taskid, resumed?=$resumed")
        }
    }

    fun cancelduty(request: CancelDutyRequest): ResultData {
        val robot = request.robot
        // Only a paused (RESPECTED) or maintenance (NOTICED) robot can be cancelled.
        if (robot.dutyflag !in listOf(RobotDutyFlag.RESPECTED, RobotDutyFlag.NOTICED)) {
            val data = ResultData.failed("小车不是暂停/维护状态, 任务无法取消")
            logCancelduty(request, data)
            return data
        }
        if (request.caller != SystemCaller.rcs) {
        }
        val taskid = robot.taskid()
        // The request's task id must still be the robot's current task, so a request made for an
        // earlier task cannot cancel a newer one.
        if (taskid != request.taskid) {
            val data = ResultData.failed("当前小车任务已变更")
            logCancelduty(request, data)
            return data
        }
        robot.send { toCancelRobotDuty(request) }
        val succeeded = ResultData.succeeded
        logCancelduty(request, succeeded)
        return succeeded
    }

    /**
     * The target is cleared and the task cancelled whenever the flag is RESPECTED or NOTICED, even
     * if the conditions below fail. Only a non-maintenance robot that is online, fresh, idle and
     * has an empty stack becomes UTILIZED. Otherwise the robot keeps its current flag.
     */
    private fun toCancelRobotDuty(request: CancelDutyRequest) {
        logToCancelRobotDuty(request, "taskid=${request.taskid}")
        val robot = request.robot
        val taskid = request.taskid
        when (robot.dutyflag) {
            RobotDutyFlag.RESPECTED, RobotDutyFlag.NOTICED -> {
                val hasnoticed = robot.dutyflag == RobotDutyFlag.NOTICED
                val condlist = listOf(
                    robot.isOnline(),
                    robot.isStateUpToDate(),
                    robot.robotstate()?.idle().isTrue(),
                    BoxCodeList.ofstring(robot.robotstate()?.stackingState).all { it.isBlank() }
                )
                logToCancelRobotDuty(request, "duty=${robot.dutyflag} online?=${condlist[0]}, state?=${condlist[1]}, idle?=${condlist[2]}, empty?=${condlist[3]}")
                // 取消任务
                robot.setTargetPoint(robot.scenemodel(), PointModel.gEmptyPoint, PointModel.gEmptyPoint)
                toMarkTaskCancelled(request)
                // 恢复执行状态
                val cancelled = if (!hasnoticed && condlist.all { it }) {
                    robot.dutyflag = RobotDutyFlag.UTILIZED
                    logToCancelRobotDuty(request, "cancelled taskid=$taskid, dutyflag >> UTILIZED")
                    true
                } else false
                // 处于维护状态，不能将车辆状态置为就绪！
                if (!cancelled && hasnoticed) {
                    logToCancelRobotDuty(request, "cancelled taskid=$taskid, keep NOTICED")
                }
                // A live alert about the cancellation is raised on every cancelling run and
                // expires after 24 hours.
                EventBusService.raise(LiveAlertMsg(
                    javaClass.simpleName, 877,
                    "${request.robot.robotId}号小车 取消运单 ${request.taskid}",
                    robot.robotId, robot.info.sceneId,
                    expireSeconds = TimeUnit.HOURS.toSeconds(24)
                ))
            }

            else -> logToCancelRobotDuty(request, "dutyflag ${robot.dutyflag} not cancellable")
        }
    }

    /**
     * Uses the task id from the request, not the robot's current one. Ids of zero or below are
     * only logged.
     */
    private fun toMarkTaskCancelled(request: CancelDutyRequest) {
        val robot = request.robot
        val taskid = request.taskid
        logToMarkTaskCancelled(robot, "taskid=$taskid")
        if (taskid <= 0L) {
            logToMarkTaskCancelled(robot, "taskid $taskid <= 0")
            return
        }
        robot.toCancelTask(request)
    }

    fun handleAfterSentManualCmdEvent(e: AfterSentManualCmdEvent) {
        var cmd = e.cmd
        // A manually set stack overwrites the cached stack with its JSON form. A following
        // resumeduty then compares against the stack the operator set.
        if (cmd is SetStackCmd) {
            val stackstring = GsonLib.toJson(cmd.stackingState)
            logHandleAfterSentManualCmdEvent(e, "newstack=${stackstring}")
            val service = RedisService.instance()
            service?.set(getRedisKeyOfStacks(e.robotid), stackstring)
            return
        }
    }

    fun handleAfterSentRaiseAlarmCmdEvent(e: AfterSentRaiseAlarmCmdEvent) {
        logHandleAfterSentRaiseAlarmCmdEvent(e, e.infostring())
        // Only an alarm caused by a failed WMS notification pauses the robot.
        if (e.cause is WmsNotifyFailedEvent) pauseduty(e.robot, PauseReason.Auto)
    }

    fun handleAfterSentErrorResetCmdEvent(e: AfterSentErrorResetCmdEvent) {
        logHandleAfterSentErrorResetCmdEvent(e, e.infostring())
        // Only an error reset triggered by the moving-timeout watcher pauses the robot.
        if (e.cause is MovingTimeoutWatchService) pauseduty(e.robot, PauseReason.Auto)
    }

    fun onDutyFlagChanged(e: AfterDutyFlagChangedEvent) {
        logOnDutyFlagChanged(e, "oldDutyFlag=${e.oldDutyFlag}, newDutyFlag=${e.newDutyFlag}")
        // Records every flag change in the robot's history together with the task id at that
        // moment.
        addChangedLog(DutyChangedLog(e.robot.robotId, e.robot.taskid(), e.oldDutyFlag, e.newDutyFlag))
        // 当任务恢复时：清零 task_queue.err_code
        if (e.newDutyFlag == RobotDutyFlag.UTILIZED && e.robot.task().isnotempty()) {
            toClearTaskError(e.robot)
        }
    }

    /**
     * 将 task_queue 中对应任务的 err_code 置为 0
     */
    fun toClearTaskError(robot: SmartAgv2403) {
        // Does nothing without a bound task.
        val taskId = robot.taskid()
        if (taskId <= 0L) return
        logToClearTaskError(robot,"taskid=$taskId")
        // The update runs inside Helpers.launch and runCatching, so a database failure is logged
        // as a warning and not thrown to the caller.
        Helpers.launch {
            runCatching {
                val db = IWoodORM.instance().context()
                db.table("task_queue")
                    .whereEq("task_id", taskId)
                    .update { it.set("err_code", 0) }
                logToClearTaskError(robot, "cleared alarm for task $taskId")
            }.onFailure {
                logToClearTaskError(robot, "WARNING ${it.message}")
            }
        }
    }

    private fun logHandleAfterTaskBindingEvent(e: AfterTaskBindingEvent, msg: Any) {
        info(e.robot.robotId,"afterTaskBinding", msg)
    }

    private fun logHandleAfterSyncRobotStateEvent(e: AfterSyncRobotStateEvent, msg: Any) {
        info(e.robot.robotId, "afterRobotState", msg)
    }

    private fun logToCheckAutoResetAfterOnline(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "toCheckAutoResetAfterOnline", msg)
    }

    private fun logToCheckNormalOnline(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "toCheckNormalOnline", msg)
    }

    private fun logToCheckChargingEnd(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "toCheckChargingEnd", msg)
    }

    private fun logToCheckVirtualRobot(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "toCheckVirtualRobot", msg)
    }

    private fun logToCheckAutoResumeDebug(robot: SmartAgv2403, msg: Any) {
        // Silent unless debugs.toCheckAutoResume is on. logToCheckAutoResumeInfo below logs
        // unconditionally and is used only for an actual resume attempt.
        if (!debugs.toCheckAutoResume) return
        info(robot.robotId, "toCheckAutoResume", msg)
    }

    private fun logToCheckAutoResumeInfo(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "toCheckAutoResume", msg)
    }

    private fun logToCheckRobotOfflie(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "toCheckRobotOfflie", msg)
    }

    private fun logToCheckRobotError(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "toCheckRobotError", msg)
    }

    private fun logPushHistoryState(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "pushhistorystate", msg)
    }

    private fun loggePauseduty(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "pauseduty", msg)
    }

    private fun logTopauserobot(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "topauserobot", msg)
    }

    private fun logDoTrackLiftAndStack(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "doTrackLiftAndStack", msg)
    }

    /**
     * A missing state or stack is stored as "[]", so resumeduty reads it as an empty stack.
     */
    private fun doCacheRobotStack(robot: SmartAgv2403) {
        val state = robot.robotstate()
        val stack = state?.stackingState ?: "[]"
        logDoTrackLiftAndStack(robot, "stack=$stack")
        val service = RedisService.instance()
        service?.set(getRedisKeyOfStacks(robot.robotId), stack)
    }

    /**
     * A stale state counts as busy, so the tracker keeps waiting instead of caching a stack that
     * may be out of date.
     */
    private fun isLiftBusy(robot: SmartAgv2403) =
        robot.isStateUpToDate().not() || robot.robotstate()?.liftStateFlag == ChasStateFlag.doing.code

    /**
     * Requires fresh state, so the tracker does not stop and re-cache on a cached idle value.
     */
    private fun isLiftIdle(robot: SmartAgv2403) =
        // 【车辆状态缓存超时】不能认为车辆 离开运行状态、结束取货放货
        robot.isStateUpToDate() && robot.robotstate()?.liftStateFlag == LiftStateFlag.idle.code

    /**
     * Compares the time since since, measured with Helpers.now, against the timeout converted to
     * milliseconds. For example, with 30 s the limit is 30000.
     */
    private fun isLiftTimeout(since: Long, timeoutSeconds: Long) = Helpers.now() - since >= TimeUnit.SECONDS.toMillis(timeoutSeconds)

    private fun logResumeduty(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "resumeduty", msg)
    }

    private fun logToResumeRobotDuty(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "toResumeRobotDuty", msg)
    }

    private fun logAfterTaskFailedThen(e: TaskFailedEvent, msg: Any) {
        info(e.robot.robotId, "toPauseRobot", msg)
    }

    private fun logToMarkTaskPaused(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "toMarkTaskPaused", msg)
    }

    private fun logToMarkTaskResume(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "toMarkTaskResume", msg)
    }

    private fun logCancelduty(request: CancelDutyRequest, msg: Any) {
        info(request.robot.robotId, "cancelduty", msg)
    }

    private fun logToCancelRobotDuty(request: CancelDutyRequest, msg: Any) {
        info(request.robot.robotId, "tocancelrobotduty", msg)
    }

    private fun logToMarkTaskCancelled(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "toMarkTaskCancelled", msg)
    }

    private fun logHandleAfterSentManualCmdEvent(e: AfterSentManualCmdEvent, msg: Any) {
        info(e.robotid, "afterManualCmd", msg)
    }

    private fun logHandleAfterSentRaiseAlarmCmdEvent(e: AfterSentRaiseAlarmCmdEvent, msg: Any) {
        info(e.robot.robotId, "afterRaiseAlarm", msg)
    }

    private fun logHandleAfterSentErrorResetCmdEvent(e: AfterSentErrorResetCmdEvent, msg: Any) {
        info(e.robot.robotId, "afterErrorReset", msg)
    }

    private fun logOnDutyFlagChanged(e: AfterDutyFlagChangedEvent, msg: Any) {
        info(e.robot.robotId, "onDutyFlagChanged", msg)
    }

    private fun logToClearTaskError(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "toClearTaskError", msg)
    }

}
