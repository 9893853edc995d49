package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.PlanningMode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.dutystate.CancelDutyRequest
import com.galsatec.agvserver.server.event.BeforeMainEventLoopEvent
import com.galsatec.agvserver.server.event.FireAlarmEventLoop
import com.galsatec.agvserver.server.model.TaskStateFlag
import com.galsatec.agvserver.server.orderpool.IOrderPoolDataService
import com.galsatec.agvserver.server.orderpool.OrderPoolBindingService
import com.galsatec.agvserver.server.profiling.FunctionTracker
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SoftStopCmd
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.event.DefaultEventLoop
import com.galsatec.agvserver.server.rcs.event.GoAroundEventLoop
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.RCSCmdLog
import com.galsatec.agvserver.server.rcs.model.TaskStackEntry
import com.galsatec.agvserver.server.rcs.schedule.MergedPath
import com.galsatec.agvserver.server.staticrules.StaticRulesPlanningService
import com.galsatec.common.collections.IStack
import com.galsatec.common.strings.DoubleExtension.format

import java.util.Queue

class SmartAgv2403 : Runnable {

    fun calcPlusLockingShapes(goal: PointModel, passing: PointModel, shape: IShape): List<IShape>
    {
        // Only the shapes of the locking results are returned to the caller.
        return StaticRulesPlanningService.calcPlusLockingShapes(this, goal, passing, shape).map { 
            it.shape
         }
    }

    fun nextPassingPoint(): PointModel { 
        return getNextPassingPoint() 
    } 
    fun nextPassingPath(): MergedPath { 
        return getNextPassingPath() 
    }
    fun destPointID(): Long { 
        return getDestpoint().pointId 
    }
    fun destPoint(): PointModel { 
        return getDestpoint() 
    } 
    fun isAvoiding(): Boolean {
        return false
     }

    fun statestring(): String {
        // Coordinates and orientation are printed with three decimals.
        return "x=${robotstate?.posX?.format(3)},y=${robotstate?.posY?.format(3)},a=${robotstate?.chasOrientation?.format(3)}"
    }

    /**
     * The log is capped at 60 entries, so older commands drop out and both lookups can return
     * null.
     */
    fun lastchascmd(): RCSCmdLog? = chascmdlog.lastOrNull { true }

    fun lastmovecmd(): RCSCmdLog? = chascmdlog.lastOrNull {
        when (it.cmd) {
            is SoftStopCmd -> true
            is ChasForwardCmd -> true
            is ChasBackwardCmd -> true
            is ChasRotateCmd -> true
            is SideForwardCmd -> true
            is SideBackwardCmd -> true
                         
            else -> false
        }
    }

    fun hasPendingChasCmd(): Boolean {
        val lastNO = cmdGateState.getLastCmdNO()
        // A command number of zero or less means no command has been issued yet, so nothing can be
        // pending.
        if (lastNO <= 0L) {
            return false
        }
        // A command is pending while the robot has not yet acknowledged the newest number handed
        // out.
        return lastNO > robotstate.lastReceivedCmdNO()
    }

    fun historycmdlist(): SizeLimitedQueue<RCSCmdLog> = chascmdlog

    // A soft stop (option 0) counts as in progress while its task runs on the chassis or the robot still moves.
    fun issoftstopping(): Boolean {
        val state = robotstate
        val log = lastmovecmd()
        // Only the latest movement command matters; if it is not a soft stop, or there is no
        // movement command in the log, nothing is stopping.
        val stop = log?.cmd as? SoftStopCmd ?: return false
        // Soft stops with any option other than 0 never count as in progress here.
        if (stop.option != 0) {
            return false
        }

        // An idle chassis ends the soft stop regardless of the measured speeds.
        if (state.chasidle()) {
            return false
        }

        // The highest of the three task numbers is taken as the chassis' current task, so a stop
        // counts as running as soon as any of them has reached its task number.
        val currentTaskNo = maxOf(state.chasTaskNo, state.lastTaskNo, state.vdaEffectiveTaskNo)
        if (state.chasdoing() && currentTaskNo == stop.taskNo) {
            return true
        }

        // Once the chassis has left its stop task, residual motion still counts: above 0.02 linear
        // or 1.0 angular speed the stop is treated as unfinished.
        return kotlin.math.abs(state.linearSpeed) > 0.02 || kotlin.math.abs(state.angularSpeed) > 1.0
    }

    // While a soft stop is in progress, the move command being stopped is reported instead.
    fun currentmovecmd(): RCSCmdLog? {
        val last = lastmovecmd() ?: return null
        // While stopping, the last real movement command is reported so that direction checks keep
        // seeing the motion being braked; if the log holds none, the stop itself is returned.
        return if (last.cmd is SoftStopCmd && issoftstopping()) {
            chascmdlog.lastOrNull {
                when (it.cmd) {
                    is ChasForwardCmd -> true
                    is ChasBackwardCmd -> true
                    is ChasRotateCmd -> true
                    is SideForwardCmd -> true
                    is SideBackwardCmd -> true
                    else -> false
                }
            } ?: last
        } else {
            last
        }
    }

    fun islinearmoving(cmdclassname: String): Boolean {
        val state = robotstate
        // Motion is only reported while the chassis task is in the doing state; otherwise a stale
        // command in the log would look like movement.
        if (state.chasTaskState != TaskStateFlag.doing.code) {
            return false
        }

        val lastcmd = currentmovecmd() ?: return false
        // Matching is by simple class name, so the logged class name must be the simple name of
        // the command class.
        return lastcmd.clsname == cmdclassname
    }

    fun isforwardmoving(): Boolean {
        return islinearmoving(ChasForwardCmd::class.java.simpleName)
    }

    fun isbackwardmoving(): Boolean {
        return islinearmoving(ChasBackwardCmd::class.java.simpleName)
    }

    fun issidemoving(): Boolean {
        return islinearmoving(SideForwardCmd::class.java.simpleName)
                ||
                islinearmoving(SideBackwardCmd::class.java.simpleName)
    }

    fun isrotating(): Boolean {
        val state = robotstate
        if (state.chasTaskState != TaskStateFlag.doing.code) {
            return false
        }

        val lastcmd = currentmovecmd() ?: return false
        return lastcmd.clsname == ChasRotateCmd::class.java.simpleName
    }

    fun isnotmoving(): Boolean { 
        return !ismoving()
    }

    fun ismoving(): Boolean {
        return this.isforwardmoving()
                ||
                this.isbackwardmoving()
                ||
                this.issidemoving()
                ||
                this.isrotating()
    }

    /**
     * Tasks are only queued here; the lock guards the queue because it is filled from callers
     * outside the agent loop.
     */
    fun toInsertTaskList(tasklist: List<TaskInfo>) {
        for (taskinfo in tasklist) {
            toInsertTaskList_log(this, taskinfo)
        }
        synchronized(pendingtasklist) {
            pendingtasklist.addAll(tasklist)
        }
    }

    fun toReplaceInnerTask(taskinfo: TaskInfo) {
        toReplaceInnerTask_log(this, taskinfo)
        // Clearing the inner stack and queueing the replacement happen under one lock, so a reader
        // holding the same lock never sees the stack cleared without the new task queued.
        synchronized(pendingtasklist) {
            innertaskstack.clear()
            pendingtasklist.add(taskinfo)
        }
    }

    fun toCancelTask(request: CancelDutyRequest) {
        val taskid = request.taskid
        toCancelTask_log(this, "taskid=${taskid}")
        // The cancel runs inside the agent's own loop; if the task is no longer on the stack by
        // then, the request is ignored.
        send {
            if (!taskinstack(taskid)) {
                return@send
            }
            // Every inner task is cancelled first, one event per pass, until the inner stack is
            // empty; only then is the current task checked against the request.
            while (innertask().isnotempty()) {
                toCancelTask_log(this, "inner taskid=${innertaskid()}")
                raise("aftertaskcancelled", request)
            }
            if (currenttaskid() == taskid) {
                toCancelTask_log(this, "current taskid=${currenttaskid()}")
                raise("aftertaskcancelled", request)
            }
        }
    }

    /**
     * The before-loop event is always raised before the loop for the current planning mode, so its
     * handlers run first on every pass.
     */
    fun afterLoopStartThen_500100_toRaiseEventLoop() {

        FunctionTracker.begin(this, "toRaiseEventLoop", 4447) {
            EventBusService.raise(gBeforeMainEventLoopEvent)
            
            when (planningMode) {
            
                PlanningMode.DEFAULT -> {
                    EventBusService.raise(DEFAULT_EVENT_LOOP)
                }
                
                PlanningMode.GOAROUND -> {
                    EventBusService.raise(GOAROUND_EVENT_LOOP)
                }
            
                PlanningMode.FIREALARM -> {
                    EventBusService.raise(FIREALARM_EVENT_LOOP)
                }
            }
        }
    }    

    /**
     * The single-element array serves both as the counter and as its lock, so numbers stay unique
     * across threads; the first number after a reset to N is N+1.
     */
    fun inccmdno(): Long {
        synchronized(snarray) {
            this.snarray[0] = this.snarray[0] + 1L
            return this.snarray[0]
        }
    }

    /**
     * Setting an offset of 5 makes the next inccmdno return 6.
     */
    fun setcmdno(offset: Long) {
        synchronized(snarray) {
            this.snarray[0] = offset
        }
    }

    /**
     * Nothing is swapped unless both robots have a current task; each then has its top outer entry
     * replaced by the other's task.
     */
    fun swapCurrentTask(friend: SmartAgv2403) {
        val t1 = task()
        if (t1.isempty()) {
            return
        }
        val t2 = friend.task()
        if (t2.isempty()) {
            return
        }

        swapCurrentTask_log(this, "swap ${t1.taskId} <-> ${t2.taskId}")
        // Each top entry is removed and replaced in place, so both stack depths stay the same.
        outertaskstack.poll()
        outertaskstack.push(TaskStackEntry(t2))
        friend.outertaskstack.poll()
        friend.outertaskstack.push(TaskStackEntry(t1))
    }

    companion object {

        private
        fun internalSetPassingPoint_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("internalSetPassingPoint", msg)
        }

        private
        fun setPlanningMode_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("setPlanningMode", msg)
        }

        private 
        fun toResetRobotState_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("toResetRobotState", msg)
        }

        private 
        fun toRegisterToScheduler_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("toRegisterToScheduler", msg)
        }

        private 
        fun beforeeventloop_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("beforeeventloop", msg)
        }

        private 
        fun doeventloop_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("doeventloop", msg)
        }

        private 
        fun dispose_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("dispose", msg)
        }

        private 
        fun beforeLoopStartThen_100110_trySyncRobotInfo_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("trySyncRobotInfo", msg)
        }

        private 
        fun beforeSceneChangedThen_100_toUnlockPoints_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("beforeSceneChangedThen_100_toUnlockPoints", msg)
        }

        private 
        fun beforeSceneChangedThen_120_toClearTaskStack_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("beforeSceneChangedThen_120_toClearTaskStack", msg)
        }

        private 
        fun afterSceneChangedThen_100_ResetRobotState_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("afterSceneChangedThen_100_ResetRobotState", msg)
        }

        private 
        fun afterSceneChangedThen_200_toRegisterPlanning_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("toRegisterPlanning", msg)
        }

        private 
        fun beforeLoopStartThen_100120_syncRobotState_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("syncRobotState", msg)
        }

        private 
        fun beforeLoopStartThen_100130_tryMoveLockingZone_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("tryMoveLockingZone", msg)
        }

        private 
        fun afterLoopStartThen_110100_tryDispose_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("tryDispose", msg)
        }

        private 
        fun afterLoopStartThen_110110_DetectSessionChanged_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("DetectSessionChanged", msg)
        }

        private 
        fun afterSessionChangedThen_110_handlesessionchanged_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("handlesessionchanged", msg)
        }

        private 
        fun isChasIdle_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("isChasIdle", msg)
        }

        private 
        fun isStateUpToDate_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("isStateUpToDate", msg)
        }

        private 
        fun afterAgvCmdTimeoutThen_100_toRollbackAgvCmdno_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("toRollbackAgvCmdno", msg)
        }

        private 
        fun isLiftIdle_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("isLiftIdle", msg)
        }

        private 
        fun afterDisposedThen_ShutdownWorkerThread_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("ShutdownWorkerThread", msg)
        }

        private 
        fun toUnlockPoints_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("toUnlockPoints", msg)
        }

        private 
        fun toUnlockTask_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("toUnlockTask", msg)
        }

        private 
        fun toLockAround_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("toLockAround", msg)
        }

        private 
        fun toLockChasPosition_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("toLockChasPosition", msg)
        }

        private 
        fun afterLoopStartThen_110130_tryInsertPendingTasks_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("tryInsertPendingTasks", msg)
        }

        private 
        fun afterLoopStartThen_110140_TryActorQueue_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("TryActorQueue", msg)
        }

        private 
        fun afterLoopStartThen_120100_tryBindTask_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("tryBindTask", msg)
        }

        private 
        fun isAssignableForTask_log(agv: SmartAgv2403, taskinfo: TaskInfo, msg: Any?) {
            agv.log("isAssignableForTask task=${taskinfo.taskId}", msg)
        }

        private
        /**
         * A pool not found counts as not low; a pool is low when its bound workers are at or below
         * its minimum, for example 2 workers with a minimum of 2.
         */
        fun isthispoollow(thispoolid: Long): Boolean {
            val thispool = IOrderPoolDataService.instance().get(thispoolid) ?: return false
            val thisworkers = OrderPoolBindingService.countbypoolid(thispool.poolid)
            return thisworkers <= thispool.minworkers
        }

        private
        /**
         * A pool not found counts as not full; it is full once its bound workers reach its
         * maximum, for example 5 of 5.
         */
        fun isotherpoolfull(
            taskinfo: TaskInfo
        ): Boolean {
            val otherpool = IOrderPoolDataService.instance().get(taskinfo.poolid) ?: return false
            val otherworkers = OrderPoolBindingService.countbypoolid(taskinfo.poolid)
            return otherworkers >= otherpool.maxworkers
        }

        private 
        fun isNearestRobotToTask_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("isNearestRobotToTask", msg)
        }

        private 
        fun getRobotDistanceToTask_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("getRobotDistanceToTask", msg)
        }

        private 
        fun toClearTaskState_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("toClearTaskState", msg)
        }

        private 
        fun afterBindingTaskThen_100_ClearTaskLogStore_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("afterBindingTaskThen_100_ClearTaskLogStore", msg)
        }

        private 
        fun afterLoopStartThen_122100_toDetectOffline_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("toDetectOffline", msg)
        }

        private 
        fun afterLoopStartThen_123100_TryWatchTaskLog_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("TryWatchTaskLog", msg)
        }

        private 
        fun afterTaskDoneThen_100_TryCreateSuccessTaskLog_log(agv: SmartAgv2403, msg: Any?) {
            agv.log("TryCreateSuccessTaskLog", msg)
        }

    }

    private val DEFAULT_EVENT_LOOP = DefaultEventLoop(this)
    private val GOAROUND_EVENT_LOOP = GoAroundEventLoop(this)
    private val FIREALARM_EVENT_LOOP = FireAlarmEventLoop(this)
    private val gBeforeMainEventLoopEvent = BeforeMainEventLoopEvent(this)

    private val pendingtasklist: Queue<TaskInfo> = java.util.ArrayDeque<TaskInfo>()
    private val outertaskstack : IStack<TaskStackEntry>
    private val innertaskstack : IStack<TaskStackEntry>

    private val snarray = longArrayOf(0L)

    private val chascmdlog = SizeLimitedQueue<RCSCmdLog>(60)

}
