package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.domain.TaskLog
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.dutystate.CancelDutyRequest
import com.galsatec.agvserver.server.event.AfterRobotOfflineEvent
import com.galsatec.agvserver.server.event.BeforeFilteringLockedPathsEvent
import com.galsatec.agvserver.server.model.TaskStateFlag
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.profiling.FunctionTracker
import com.galsatec.agvserver.server.rcs.event.BeforeTaskCancelEvent
import com.galsatec.agvserver.server.rcs.event.TaskEndEvent
import com.galsatec.agvserver.server.rcs.event.TaskFailedEvent
import com.galsatec.agvserver.server.rcs.model.DualCheckOfflineMarker
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.schedule.MergedPath
import com.galsatec.agvserver.server.rcs.schedule.RobotStateWatchService
import com.galsatec.agvserver.server.rcs.schedule.TaskSNService
import com.galsatec.agvserver.server.rcs.service.commandresult.CommandResultWatchService
import com.galsatec.agvserver.server.rcs.service.planning.PathUser
import com.galsatec.agvserver.server.staticrules.rules.Rule38PrelockingDirection
import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

class SmartAgv2403(
        @Volatile private var info: RobotInfo,
        private val robotId: Long,
        private val name: String) : Runnable
{
    @Volatile private var mTaskErrorCode: Int = 0

    fun afterLoopStartThen_122100_toDetectOffline()
    {
        if (isDisposed) return
        if ( info.isVirtualRobot() ) return //Virtual robot can not offline!

        val startup_delay_nanos = TimeUnit.SECONDS.toNanos(30)
        if ( create_time_nanos + startup_delay_nanos > Helpers.nanos() ) return

        // Runs only after the 30-second startup grace, so a robot whose state has not arrived yet
        // right after creation is not reported offline.
        FunctionTracker.begin(this, "afterLoopStartThen_122100_toDetectOffline", 1658) {
            if (RobotStateWatchService.isOnline(robotId))
            {
                // Coming back online clears the marker, so a later drop fires the offline event
                // again instead of being swallowed by the already-marked check.
                offlinemarker.unmark()
                return
            }

            if (offlinemarker.alreadymarked()) return //Already fire offline event

            // mark() is the claim step: when two loop passes race, only the one whose mark()
            // returns true raises the event and fails the task.
            if ( !offlinemarker.mark() ) return //is another thread is deaing

            // The same event instance is raised on every offline transition.
            EventBusService.raise(gRobotOfflineEvent)

            afterLoopStartThen_122100_toDetectOffline_log(this, "robot offline, task=${currenttask()}")
            raise("afterTaskFailed","$name offline")
        }
    }

    fun afterTaskEndThen_100_CreateTaskEndEvent()
    {
        val task = currenttask()
        if ( task.taskId <= 0 ) return

        val e = TaskEndEvent(this, task)
        log("CreateTaskEndEvent", e.toString())
        EventBusService.raise(e)
    }

    fun afterTaskEndThen_200_TryClearState()
    {
        log("TryClearState", "invoked")
        toClearTaskState()
    }

    fun afterLoopStartThen_123100_TryWatchTaskLog()
    {
        if (isDisposed) return
        if (currenttaskid() <= 0) return
        if (!isStateUpToDate()) return

        val robotstate = getRobotstate()
        if (robotstate == null) return
        val state:RobotState = robotstate!!

        val gate = getCmdGateState()

        FunctionTracker.begin(this, "afterLoopStartThen_123100_TryWatchTaskLog", 1407) {
            //Check command done
            run {

                val tno = gate.lastCmdNO
                if (tno <= 0) return@run
                // A number already handled through the chas or lift state watchers is skipped
                // here, so its log status is not written twice.
                if (tno == lastcheckedchastaskno) return@run
                if (tno == lastcheckedlifttaskno) return@run

                // Success is checked first; a number that is neither succeeded nor failed is left
                // untouched and checked again on the next pass.
                if (CommandResultWatchService.succeeded(robotId, tno)) {
                    tasklogstore().first { it.taskNo == tno }?.let {
                        it.statusCode = TaskStatus.done.code
                    }
                } else if (CommandResultWatchService.failed(robotId, tno)) {
                    tasklogstore().first { it.taskNo == tno }?.let {
                        it.statusCode = TaskStatus.failed.code
                    }
                }
            }

            run {
                val chastaskno = state.chasTaskNo
                // Each chas task number is handled once; lastcheckedchastaskno advances only on
                // done or error, so a running task is polled on every pass.
                if (chastaskno == lastcheckedchastaskno) return@run
                val chastaskstate:String = state.chasTaskState
                if (chastaskstate == TaskStateFlag.done.code ) {
                    afterLoopStartThen_123100_TryWatchTaskLog_log(this, "chas $chastaskno done")
                    lastcheckedchastaskno = chastaskno
                    tasklogstore().first { it.taskNo == chastaskno }?.let { it.statusCode = TaskStatus.done.code }
                } else if (chastaskstate == TaskStateFlag.error.code) {
                    val info = gentasklog("chas $chastaskno failed")
                    afterLoopStartThen_123100_TryWatchTaskLog_log(this, info)
                    // When saving the failure log fails, the marker is not advanced, so the same
                    // error is retried next pass instead of being lost.
                    if ( !savetasklog(info) ) return //Save error
                    lastcheckedchastaskno = chastaskno
                    val failedlog = tasklogstore().first { it.taskNo == chastaskno }
                    if (failedlog == null) {
                        afterLoopStartThen_123100_TryWatchTaskLog_log(this, "WARNING chas task log $chastaskno not found")
                    } else {
                        // The error code is stored even when it is 0; afterChasError is raised
                        // only for a non-zero code, and afterTaskFailed is raised even when no log
                        // entry matches.
                        mTaskErrorCode = failedlog.resultCode // TODO VALUABLE parser to errordesc
                        failedlog.statusCode = TaskStatus.failed.code
                        if ( failedlog.resultCode != 0 ) raise("afterChasError", failedlog.resultCode)
                        afterLoopStartThen_123100_TryWatchTaskLog_log(this, "failedlog=$failedlog")
                    }
                    raise("afterTaskFailed", "chas task $chastaskno failed")
                }
            }


            run {
                val lifttaskno = state.liftTaskNo
                // Mirrors the chas block for the lift; a lift failure also raises afterChasError
                // with the lift log's result code.
                if (lifttaskno == lastcheckedlifttaskno) return@run
                val lifttaskstate:String = state.liftTaskState
                if ( lifttaskstate == TaskStateFlag.done.code ) {
                    afterLoopStartThen_123100_TryWatchTaskLog_log(this, "lift $lifttaskno done")
                    lastcheckedlifttaskno = lifttaskno
                    tasklogstore().first { it.taskNo == lifttaskno }?.let { it.statusCode = TaskStatus.done.code }
                } else if ( lifttaskstate == TaskStateFlag.error.code ) {
                    val info = gentasklog("lift $lifttaskno failed")
                    afterLoopStartThen_123100_TryWatchTaskLog_log(this, info)
                    // As with chas, a failed save leaves lastcheckedlifttaskno unchanged so the
                    // failure is seen again.
                    if ( !savetasklog(info) ) return //Save error
                    lastcheckedlifttaskno = lifttaskno
                    val failedlog = tasklogstore().first { it.taskNo == lifttaskno }
                    if (failedlog == null) {
                        afterLoopStartThen_123100_TryWatchTaskLog_log(this, "WARNING lift task log $lifttaskno not found")
                    } else {
                        mTaskErrorCode = failedlog.resultCode // TODO VALUABLE parser to errordesc
                        failedlog.statusCode = TaskStatus.failed.code
                        if ( failedlog.resultCode != 0 ) raise("afterChasError", failedlog.resultCode)
                        afterLoopStartThen_123100_TryWatchTaskLog_log(this, "failedlog=$failedlog")
                    }
                    raise("afterTaskFailed", "lift task $lifttaskno failed")
                }
            }
        }
    }

    fun afterTaskDoneThen_100_TryCreateSuccessTaskLog()
    {
        val donelog = gentaskendlog(true)

        // The summary log has to be saved before the final done entry is written; if it fails, no
        // final entry is created.
        if ( !savetasklog(donelog) ) return //Save error

        val taskLog = TaskLog()
        taskLog.robotId = robotId
        taskLog.taskId = currenttaskid()
        // Each final entry takes a fresh number from TaskSNService, and parentId equals taskId,
        // which marks it as the task's own closing record.
        taskLog.taskNo = TaskSNService.inc()
        taskLog.cmd = "done"
        taskLog.statusCode = TaskStatus.done.code
        taskLog.resultCode = 0
        taskLog.parentId = currenttaskid()
        taskLog.finalFlag = true
        tasklogstore().save(taskLog)
        afterTaskDoneThen_100_TryCreateSuccessTaskLog_log(this,"tasklog=${taskLog}")
    }

    fun afterTaskDoneThen_200_UnlockTask()
    {
        val task = currenttask()
        // Inner tasks skip unlocking on completion, while cancellation always unlocks.
        if ( task.isinnertask() ) return

        toUnlockTask(TaskStatus.done)
    }

    fun afterTaskDoneThen_300_RaiseTaskEnd()
    {
        // afterTaskEnd is raised only for a real task id, so an idle robot produces no
        // TaskEndEvent.
        if (currenttaskid() > 0) raise("afterTaskEnd")
    }

    fun aftertaskcancelledthen_100_createcanceledtasklog(request: CancelDutyRequest)
    {
        // The cancel path also builds its end log with true, the same as the done path.
        val donelog = gentaskendlog(true)

        if ( !savetasklog(donelog)) return //Save error!

        //Create and save log
        val taskLog = TaskLog()
        taskLog.robotId = robotId
        taskLog.taskId = currenttaskid()
        taskLog.taskNo = TaskSNService.inc()
        taskLog.cmd = "canceled"
        taskLog.statusCode = TaskStatus.canceled.code
        taskLog.resultCode = 0
        taskLog.parentId = currenttaskid()
        taskLog.finalFlag = true

        tasklogstore().save(taskLog)
        aftertaskcancelledthen_100_createcanceledtasklog_log(this, "tasklog=${taskLog}")
    }

    fun aftertaskcancelledthen_200_raisetaskcancelevent(request: CancelDutyRequest)
    {
        val task = currenttask()
        // The cancel event is raised only when a task is present; unlocking and the end steps
        // still run either way.
        if ( task.isnotempty() ) {
            val e = BeforeTaskCancelEvent(this, task, request.caller)
            EventBusService.raise(e)
        }
    }

    fun aftertaskcancelledthen_300_unlocktask(request: CancelDutyRequest)
    {
        toUnlockTask(TaskStatus.canceled)
    }

    fun aftertaskcancelledthen_400_raisetaskend(request: CancelDutyRequest)
    {
        if (currenttaskid() > 0) raise("afterTaskEnd")
    }

    fun aftertaskfailedthen_100_raisetaskfailedevent(err: String)
    {
        aftertaskfailedthen_100_raisetaskfailedevent_log(this, "task=${currenttask()}, cause=$err")
        val e = TaskFailedEvent(this, err)
        EventBusService.raise(e)
    }

    fun afterChasErrorThen_100_updatetaskerrcode(errcode: Int)
    {
        afterChasErrorThen_100_updatetaskerrcode_log(this, "errcode=$errcode")
        // The error-code update runs asynchronously, and currenttaskid() is read when the
        // coroutine runs, so if state has been cleared by then it may see a different task.
        Helpers.launch {
            TaskInfoService.updateErrorCode(this@SmartAgv2403.currenttaskid(), errcode)
        }
    }

    private val gRobotOfflineEvent = AfterRobotOfflineEvent()
    private val offlinemarker = DualCheckOfflineMarker()
    private val pathuser = PathUser(robotId, name)
    private val create_time_nanos = Helpers.nanos()

    // Last chas/lift task numbers whose result has already been handled
    @Volatile private var lastcheckedchastaskno: Long = 0
    @Volatile private var lastcheckedlifttaskno: Long = 0

    //filter path when planning
    fun filterLockedPathSet(): Set<Long>
    {
        // Locked paths are collected only when Rule38 is enabled for the robot's scene; otherwise
        // an empty set is passed on.
        val lockedpathset = if ( Rule38PrelockingDirection.enabled(info.sceneId) ) {
            //filtering path mutex!
            val locker = getMPlanningContext()?.pathLimitationContext?.filterLockedPaths(pathuser) ?: emptySet()
            locker
        } else {
            emptySet()
        }

        val e = BeforeFilteringLockedPathsEvent(this, lockedpathset)
        // Listeners can replace lockedpathset on the event, so the result is read back from the
        // event instead of the local value.
        EventBusService.raise(e)

        return e.lockedpathset
    }

    fun setEmptyPath(goal: PointModel)
    {
        // The goal is kept while every planned, actual and next path is cleared, leaving the robot
        // targeted but with no route.
        this.destpoint = goal
        setPlannedPathList(emptyList())
        this.actualpathlist = emptyList()
        internalSetPassingPoint(PointModel.gEmptyPoint, "setTargetPoint 1748")
        this.nextPassingPath = MergedPath.emptyPath
        // Under Rule38 the robot's prelocked path entries are released as well, so an empty route
        // holds no locks.
        if (Rule38PrelockingDirection.enabled(info.sceneId)) getMPlanningContext()?.pathLimitationContext?.removeByRobotId(robotId)
    }
}
