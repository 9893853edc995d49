package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.alertcenter.planning.AGVPositionLockingStateEvent
import com.galsatec.agvserver.server.alertcenter.planning.AgvAngleErrorEvent
import com.galsatec.agvserver.server.collections.SizeLimitedLinkedQueue
import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.AgvRadarMode
import com.galsatec.agvserver.server.constant.ChasStateFlag
import com.galsatec.agvserver.server.constant.GoalLevel
import com.galsatec.agvserver.server.constant.MoveKind
import com.galsatec.agvserver.server.constant.NavigationFlag
import com.galsatec.agvserver.server.constant.PlanningMode
import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.constant.SystemCaller
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.constant.TaskPriorityCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.LockTask
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.TaskLog
import com.galsatec.agvserver.server.domain.VTaskTakingPoint
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.domain.service.SceneModelService
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.domain.store.TaskLogStore
import com.galsatec.agvserver.server.dutystate.CancelDutyRequest
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.AfterDutyFlagChangedEvent
import com.galsatec.agvserver.server.event.AfterFailedLockingCirclePointEvent
import com.galsatec.agvserver.server.event.AfterFailedLockingPassingPointEvent
import com.galsatec.agvserver.server.event.AfterPlanningFailedEvent
import com.galsatec.agvserver.server.event.AfterPlanningPassingPointEvent
import com.galsatec.agvserver.server.event.AfterPlanningSuccessEvent
import com.galsatec.agvserver.server.event.AfterRobotMovedEvent
import com.galsatec.agvserver.server.event.AfterRobotOfflineEvent
import com.galsatec.agvserver.server.event.BeforeApplyMovingSpeedEvent
import com.galsatec.agvserver.server.event.BeforeApplyZonePriorityEvent
import com.galsatec.agvserver.server.event.BeforeBindingTaskEvent
import com.galsatec.agvserver.server.event.BeforeCancellingTaskWhenSceneChangedEvent
import com.galsatec.agvserver.server.event.BeforeChasRotateEvent
import com.galsatec.agvserver.server.event.BeforeCheckingAssignableEvent
import com.galsatec.agvserver.server.event.BeforeCheckingStacksEvent
import com.galsatec.agvserver.server.event.BeforeComputePathShapeEvent
import com.galsatec.agvserver.server.event.BeforeComputeRadarModeEvent
import com.galsatec.agvserver.server.event.BeforeFilteringLockedPathsEvent
import com.galsatec.agvserver.server.event.BeforeFilteringTaskList1Event
import com.galsatec.agvserver.server.event.BeforeFilteringTaskList2Event
import com.galsatec.agvserver.server.event.BeforeMainEventLoopEvent
import com.galsatec.agvserver.server.event.BeforePlanningFailedEvent
import com.galsatec.agvserver.server.event.BeforePlanningSuccessEvent
import com.galsatec.agvserver.server.event.BeforeQueryOuterPlannerEvent
import com.galsatec.agvserver.server.event.BeforeRegisterRobotToSchedulerEvent
import com.galsatec.agvserver.server.event.BeforeResetRobotStateWhenSceneChangedEvent
import com.galsatec.agvserver.server.event.BeforeRobotCommandEvent
import com.galsatec.agvserver.server.event.FireAlarmEventLoop
import com.galsatec.agvserver.server.event.QueryTaskBindingEvent
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.TaskStateFlag
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.orderpool.IOrderPoolDataService
import com.galsatec.agvserver.server.orderpool.OrderPoolBindingService
import com.galsatec.agvserver.server.profiling.FunctionTracker
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.RobotControlService
import com.galsatec.agvserver.server.rcs.SceneHelper
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.agvcmd.LocalizationModeCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SoftStopCmd
import com.galsatec.agvserver.server.rcs.collision.BlockerSet
import com.galsatec.agvserver.server.rcs.collision.CollisionLayers
import com.galsatec.agvserver.server.rcs.collision.CollisionService
import com.galsatec.agvserver.server.rcs.collision.CompositeShape
import com.galsatec.agvserver.server.rcs.collision.ICollisionManager
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShapeFactory
import com.galsatec.agvserver.server.rcs.event.AfterSyncRobotStateEvent
import com.galsatec.agvserver.server.rcs.event.AfterTaskBindingEvent
import com.galsatec.agvserver.server.rcs.event.BeforeChasMovingEvent
import com.galsatec.agvserver.server.rcs.event.BeforeRcsMovePathReplannedEvent
import com.galsatec.agvserver.server.rcs.event.BeforeSendingRcscmdEvent
import com.galsatec.agvserver.server.rcs.event.BeforeTaskCancelEvent
import com.galsatec.agvserver.server.rcs.event.DefaultEventLoop
import com.galsatec.agvserver.server.rcs.event.GoAroundEventLoop
import com.galsatec.agvserver.server.rcs.event.RobotCreatedEvent
import com.galsatec.agvserver.server.rcs.event.RobotDisposedEvent
import com.galsatec.agvserver.server.rcs.event.RobotSceneChangedEvent
import com.galsatec.agvserver.server.rcs.event.TaskEndEvent
import com.galsatec.agvserver.server.rcs.event.TaskFailedEvent
import com.galsatec.agvserver.server.rcs.event.TaskLogCreatedEvent
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.model.ChasPriority
import com.galsatec.agvserver.server.rcs.model.DualCheckOfflineMarker
import com.galsatec.agvserver.server.rcs.model.GoalLog
import com.galsatec.agvserver.server.rcs.model.PathListModel
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.RCSCmdLog
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.model.TaskStackEntry
import com.galsatec.agvserver.server.rcs.realsta.AStarResult
import com.galsatec.agvserver.server.rcs.realsta.HeuristicsTableService
import com.galsatec.agvserver.server.rcs.realsta.MovingPlan
import com.galsatec.agvserver.server.rcs.realsta.RealSTAstarV3
import com.galsatec.agvserver.server.rcs.schedule.MergedPath
import com.galsatec.agvserver.server.rcs.schedule.RobotStateWatchService
import com.galsatec.agvserver.server.rcs.schedule.TaskSNService
import com.galsatec.agvserver.server.rcs.service.commandresult.CommandResultWatchService
import com.galsatec.agvserver.server.rcs.service.debug.RobotDebugService
import com.galsatec.agvserver.server.rcs.service.planning.Agent
import com.galsatec.agvserver.server.rcs.service.planning.PathUser
import com.galsatec.agvserver.server.rcs.service.planning.PlanningContext
import com.galsatec.agvserver.server.rcs.service.planning.PlanningLog
import com.galsatec.agvserver.server.rcs.service.planning.PlanningService
import com.galsatec.agvserver.server.rcs.service.planning.SceneSchedulerService
import com.galsatec.agvserver.server.rcs.service.planning.TaskBalancer
import com.galsatec.agvserver.server.staticrules.AfterSettingGoalEvent
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent
import com.galsatec.agvserver.server.staticrules.ForcedPriority
import com.galsatec.agvserver.server.staticrules.StaticRulesPlanningService
import com.galsatec.agvserver.server.staticrules.rules.Rect2D
import com.galsatec.agvserver.server.staticrules.rules.Rule18MoveBeforeLockingForSpecialGoal
import com.galsatec.agvserver.server.staticrules.rules.Rule19PrelockingCirclePointOnMainroad
import com.galsatec.agvserver.server.staticrules.rules.Rule22OptionalGoal
import com.galsatec.agvserver.server.staticrules.rules.Rule30MaxChasByGoal
import com.galsatec.agvserver.server.staticrules.rules.Rule34ZonePriority
import com.galsatec.agvserver.server.staticrules.rules.Rule35LDArrangeLimits
import com.galsatec.agvserver.server.staticrules.rules.Rule38PrelockingDirection
import com.galsatec.agvserver.server.staticrules.rules.Rule45SpecialChasSizeOnPoint
import com.galsatec.agvserver.server.staticrules.rules.rule117.Rule117AutoRebootIPCService
import com.galsatec.agvserver.server.taskinfo.ITaskInfoDataService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.Helpers
import com.galsatec.common.collections.ConcurrentHashStack
import com.galsatec.common.collections.ConcurrentLinkedList
import com.galsatec.common.collections.IStack
import com.galsatec.common.collections.QueuedMap
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.strings.DoubleExtension
import com.galsatec.common.strings.DoubleExtension.format

import java.util.ArrayList
import java.util.Comparator
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.roundToInt

// Robot agent that follows its scene, registers with the scene scheduler and runs the event loop hooks.
// 智能AGV2403
class SmartAgv2403 (info: RobotInfo) : Runnable{
    /**
     * Shared constants and small helpers; each *_log helper tags a message with a method label so
     * that it lands under that label in the robot's influx table and debug log.
     */
    companion object {
        /**
         * Minimum wait after sending a command before a new state counts as fresh in
         * isStateUpToDate; VDA5050 vehicles use their own grace value instead.
         */
        val MIN_CMD_RUN_MILLIS : Long = RCSEnv.RCS_MIN_CMD_RUN_MILLIS
        /**
         * Thresholds used by issoftstopping: a soft-stopped robot still counts as stopping while
         * its linear speed exceeds 0.02 or its angular speed exceeds 1.0.
         */
        private const val SOFTSTOP_LINEAR_SPEED_EPS : Double = 0.02
        private const val SOFTSTOP_ANGULAR_SPEED_EPS : Double = 1.0

        /**
         * chas position lock, circle position lock zone
         */
        //collision layer number of the default layer
        val gDefaultZone = CollisionLayers.DefaultLayer.no
        //collision layer number of the escape layer
        val gSpecialZone  = CollisionLayers.EscapeLayer.no

        /**
         * 锁定路径点后，向下一个经过点发送移动命令.
         */
        private fun tryChasMoveDoAgvMove(agv3:SmartAgv2403,pos:PointModel,agv:SmartAgv2403){

            // The lock must succeed before any command is built; toLockPassingPoints may move
            // nextPassingPoint to a nearer queued or optional point through gotoNearPoint, so the
            // destination is read only after this call.
            if ( ! agv3.toLockPassingPoints() ) {
                tryChasMoveLog(agv, "return failed backward, !this.toLockPassingPoints")
                return
            }

            // After a successful lock, blockers that tryRotateNow recorded for a failed circle
            // lock no longer apply, so the set is emptied.
            agv3.blockerset.clear()

            // Reading dst and the path after locking picks up a point that gotoNearPoint
            // substituted; internalSetPassingPoint rebuilds nextPassingPath when that point is not
            // already a destination on the current path.
            val dst=agv3.nextPassingPoint
            val path=agv3.nextPassingPath.pathList

            // newMovingCmd returns null when src and dst are not both on the path list in order,
            // or when the heading gives MoveKind.none.
            val cmd=agv3.newMovingCmd(pos,dst,path)

            if(cmd==null){
                tryChasMoveLog(agv, "return failed creating moving cmd")
                return
            }
            // toMoveForwardBackward can still refuse the command through BeforeChasMovingEvent, in
            // which case it clears the passing point and m is false.
            val m=agv3.toMoveForwardBackward(dst,cmd)
            tryChasMoveLog(agv, "move?=$m")

        }
        /**
         * 日志
         */

        private fun tryChasMoveLog(agv:SmartAgv2403,msg: Any?) = agv.log("tryChasMove",msg)
        /**
         * Each helper passes a fixed label to agv.log, so every message of one step is grouped
         * under the same measure name.
         */
        private fun newMovingCmdLog(agv:SmartAgv2403,msg: Any?) = agv.log("newMovingCmd",msg)
        private fun toSendRcsCmdLog(agv:SmartAgv2403,msg: Any?) = agv.log("toSendRcsCmd",msg)
        private fun toMoveForwardBackwardLog(agv:SmartAgv2403,msg: Any?) = agv.log("toMoveForwardBackward",msg)
        private fun beforeSendCmdThen100ToCreateCmdLog(agv:SmartAgv2403,msg: Any?) = agv.log("toCreateCmdLog",msg)
        private fun isReadyForNewTaskLog(agv:SmartAgv2403,msg: Any?) = agv.log("isReadyForNewTask",msg)
        private fun toInsertTaskListLog(agv:SmartAgv2403,msg: Any?) = agv.log("toInsertTaskList",msg)
        private fun toReplaceInnerTaskLog(agv:SmartAgv2403,msg: Any?) = agv.log("toReplaceInnerTask",msg)
        private fun toCancelTaskLog(agv:SmartAgv2403,msg: Any?) = agv.log("toCancelTask",msg)
        private fun swapCurrentTaskLog(agv:SmartAgv2403,msg: Any?) = agv.log("swapCurrentTask",msg)

        //task stack entry holds the given task
        private fun isTaskInStackEntry(taskid:Long,entry:TaskStackEntry) = entry.taskinfo.taskId==taskid

        //task stack entry whose task model occupies the robot
        private fun isOnDutyEntry(entry:TaskStackEntry) = TaskModelCode.ofcode(entry.taskinfo.modelCode).dutyflag

        /**
         * Matches a cached pair by its string key only; the second element is not compared.
         */
        private fun isBoundOf(bkey:String,pair:Pair<*,*>) = pair.first==bkey

        /**
         * Short text form of a task log, e.g. taskNo 12 with status 3 gives "(n=12,s=3)".
         */
        private fun taskLogText(log:TaskLog):CharSequence = "(n=" + log.taskNo + ",s=" + log.statusCode + ")"

        /**
         * Compares against the loaded scene model's id, which can differ from info.sceneId when
         * the scene was not found and SceneModel.empty is loaded.
         */
        private fun isTaskBoundInScene(task:TaskInfo,agv:SmartAgv2403) = agv.scenemodel().sceneid==task.sceneId

        private fun isTaskLogOf(taskNo:Long,log:TaskLog) = log.taskNo==taskNo

        //first robot of the blocker list
        private fun isFirstBlocker(blockerlist:List<Long>,agv:SmartAgv2403) = agv.robotId==blockerlist.firstOrNull()

        /**
         * Both predicates delegate to IRcsCmd's static classifiers; the log entry itself carries
         * no type flag.
         */
        private fun isChasCmdLog(log:RCSCmdLog) = IRcsCmd.isChasCmd(log.cmd)

        private fun isMoveCmdLog(log:RCSCmdLog) = IRcsCmd.isMoveCmd(log.cmd)

        /**
         * Only the five chassis movement commands count here; SoftStopCmd and LocalizationModeCmd
         * do not.
         */
        private fun isCurrentMoveCmdLog(log:RCSCmdLog) = log.cmd is ChasForwardCmd || log.cmd is ChasBackwardCmd
                || log.cmd is ChasRotateCmd || log.cmd is SideForwardCmd
                || log.cmd is SideBackwardCmd


        /**
         * Logging helpers for the robot's own steps; each one only forwards to agv.log with a
         * fixed label and carries no logic.
         */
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
         * A pool that cannot be found counts as not low. Otherwise it is low when its bound robots
         * are at or under minworkers, e.g. min 2 with 2 bound gives true, so a robot of that pool
         * does not take tasks from another pool.
         */
        fun isthispoollow(thispoolid: Long): Boolean {
            val thispool = IOrderPoolDataService.instance().get(thispoolid) ?: return false
            val thisworkers = OrderPoolBindingService.countbypoolid(thispool.poolid)
            return thisworkers <= thispool.minworkers
        }

        private
        /**
         * A task's pool that cannot be found counts as not full; otherwise full means bound robots
         * >= maxworkers, e.g. max 3 with 3 bound gives true.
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
    //agv info map, put from rcs server.
    @Volatile var info : RobotInfo = info

    //agv id
    val robotId : Long = info.robotId
    /**
     * Stable owner string, e.g. "SmartAgv2403.7", passed to LockTask.lock and LockTask.unlock so
     * that a task lock is taken and released under the same owner.
     */
    val name = "${this::class.java.simpleName}.${robotId}"

    /**
     * Starts as a blank RobotState carrying only robotId, so readers never see null before the
     * first sync; syncRobotState swaps in whole new state objects rather than editing this one.
     */
    private val _robotState : AtomicReference<RobotState> = AtomicReference(RobotState().apply { this.robotId = this@SmartAgv2403.robotId })
    var robotstate : RobotState
        get() = _robotState.get()
        set(value) = _robotState.set(value)



    //logging flags
    /**
     * 设置是否打印日志标记
     */
    val loggingflags = LoggingFlags()

    //event loop
    val DEFAULT_EVENT_LOOP = DefaultEventLoop(this)
    /**
     * The three event loop objects are built once and re-raised every tick by
     * afterLoopStartThen_500100_toRaiseEventLoop, which picks one by planningMode.
     */
    val GOAROUND_EVENT_LOOP = GoAroundEventLoop(this)
    val FIREALARM_EVENT_LOOP = FireAlarmEventLoop(this)


    //event
    val gRobotOfflineEvent = AfterRobotOfflineEvent(this)
    /**
     * One event instance is reused for every sync; afterSyncRobotStateThen_100_toRaiseEvent
     * overwrites its old/new state before each raise, so listeners must read them during the
     * raise.
     */
    private val gAfterSyncRobotStateEvent = AfterSyncRobotStateEvent(this)
    private val gBeforeMainEventLoopEvent = BeforeMainEventLoopEvent(this)

    //run flag
    private var bRunFlag = false

    /**
     * dispose() and a failed info sync only set requiredDisposing;
     * afterLoopStartThen_110100_tryDispose turns that into disposedFlag on the loop, so teardown
     * always happens inside a tick.
     */
    private val _requiredDisposing = AtomicBoolean(false)
    private val _disposed = AtomicBoolean(false)
    /**
     * Last websocket session seen in the robot state; empty until the first session appears, and a
     * change raises afterSessionChanged.
     */
    private val _webSocketSession = AtomicReference("")


    /**
     * Tasks handed in by toInsertTaskList or toReplaceInnerTask from other threads wait here until
     * the loop moves them onto a stack; while any wait, isReadyForNewTask refuses new bindings.
     */
    private val pendingtasklist : Queue<TaskInfo> = ConcurrentLinkedQueue<TaskInfo>()
    /**
     * 外部栈
     */
    private val outertaskstack : IStack<TaskStackEntry> = ConcurrentLinkedList<TaskStackEntry>()
    /**
     * 内部栈
     */
    private val innertaskstack : IStack<TaskStackEntry> = ConcurrentLinkedList<TaskStackEntry>()
    /**
     * Next point the chassis drives to; the empty point means no movement is pending, and the
     * rotate and move steps return at once.
     */
    private val _nextPassingPoint = AtomicReference(PointModel.gEmptyPoint)
    //下一个通过点的路径
    private val _nextPassingPath = AtomicReference(MergedPath.emptyPath)
    /**
     * Final goal of the current plan; it stays set by setEmptyPath even when no path was found,
     * and it feeds the distance part of taskpriority.
     */
    private val _destPoint = AtomicReference(PointModel.gEmptyPoint)
    /**
     * Full path list to the goal; setTargetPath leaves it untouched when avoidflag is set, so an
     * avoidance detour keeps the original plan.
     */
    private val _plannedPathList = AtomicReference(listOf<PathModel>())
    /**
     * Path list currently applied, including detours; this is the list handed to the Rule38 path
     * limitation context.
     */
    private val _actualPathList = AtomicReference(listOf<PathModel>())

    private var nextPassingPoint : PointModel
        get() = _nextPassingPoint.get()
        set(value) = _nextPassingPoint.set(value)
    private var nextPassingPath : MergedPath
        get() = _nextPassingPath.get()
        set(value) = _nextPassingPath.set(value)
    private var destpoint : PointModel
        get() = _destPoint.get()
        set(value) = _destPoint.set(value)
    private var plannedpathlist : List<PathModel>
        get() = _plannedPathList.get()
        set(value) = _plannedPathList.set(value)
    private var actualpathlist : List<PathModel>
        get() = _actualPathList.get()
        set(value) = _actualPathList.set(value)

    /**
     * Number and nanosecond time of the last sent command, kept as one immutable pair so readers
     * never mix the number of one send with the time of another; written when a command is sent
     * and rolled back on timeout.
     */
    private val _cmdGateState = AtomicReference(CmdGateState(0, 0L))
    private var cmdGateState : CmdGateState
        get() = _cmdGateState.get()
        set(value) = _cmdGateState.set(value)
    /**
     * One-slot command counter, locked on the array itself; starting at 0, the first inccmdno()
     * returns 1.
     */
    private val snarray = LongArray(1)
    /**
     * Actions posted by send() from any thread; afterLoopStartThen_110140_TryActorQueue runs them
     * on the loop.
     */
    private val actorqueue : Queue<Runnable> = ConcurrentLinkedQueue<Runnable>()

    /**
     * Empty until the first info sync, which then replaces it on every tick with
     * CollisionService.of(info.sceneId).
     */
    private var mCollisionManager : ICollisionManager = ICollisionManager.empty
    /**
     * Result code of the last failed chassis or lift task log, set in
     * afterLoopStartThen_123100_TryWatchTaskLog and reset to 0 by toResetRobotState.
     */
    @Volatile private var mTaskErrorCode : Int = 0 //error code for task.


    /**
     * Marked by afterLoopStartThen_122100_toDetectOffline when the watch service reports the robot
     * offline and unmarked once it is online again; isOffline only reads it.
     */
    private val offlinemarker  = DualCheckOfflineMarker(3000)




    /**
     * The last 1024 commands sent, each with a clone of the state at send time and the task id;
     * lastchascmd, lastmovecmd and currentmovecmd search it from the newest end.
     */
    private val chascmdlog = SizeLimitedQueue<RCSCmdLog>(1024)
    /**
     * Position, heading toward the destination and time at which the last move or rotate command
     * was sent, filled in by beforeSendCmdThen_300_updatefrompostime.
     */
    @Volatile
    private var frompos = PointModel.gEmptyPoint
    @Volatile
    private var fromangle = 0.0
    @Volatile
    private var frompostime = 0L


    /**
     * Replaced by beforeLoopStartThen_100110_trySyncRobotInfo whenever SceneModelService hands out
     * a different object, even one with the same scene id.
     */
    private val _sceneModel = AtomicReference(SceneModel.empty)
    /**
     * Starts as IGNORED, which isReadyForNewTask and isAssignableForTask both refuse, so a new
     * robot takes no task until its duty flag is set.
     */
    private val _dutyflag = AtomicReference(RobotDutyFlag.IGNORED)
    var dutyflag  : RobotDutyFlag
        get() = _dutyflag.get()
        set(value) {
            // getAndUpdate returns the previous value, so the change event fires only on an actual
            // change; setting UTILIZED twice raises one event.
            val oldValue = _dutyflag.getAndUpdate { value }
            if(oldValue != value) EventBusService.raise(AfterDutyFlagChangedEvent(robot = this, oldDutyFlag = oldValue, newDutyFlag = value))
        }
    /**
     * Set at the start of every doeventloop, so handlers during the tick read the scheduler's
     * current context; null before the first tick.
     */
    private val _planningContext = AtomicReference<PlanningContext?>(null)


    /**
     * Per-robot bag of helper objects keyed by lowercased name, so "Foo" and "foo" name the same
     * bean.
     */
    private val contextbeans = ConcurrentHashMap<String, Any>()
    /**
     * The whole lookup-or-build runs under a lock on the map, so the builder runs only when no
     * bean is stored under the lowercased name, and concurrent callers get the same instance.
     */
    fun <T : Any> require(beanname : String, builder : () -> T) : T {
        val lowername = beanname.lowercase()
        synchronized(contextbeans){
            @Suppress("UNCHECKED_CAST")
            var bean = contextbeans[lowername] as? T
            if(bean != null) return bean
            bean = builder.invoke()
            contextbeans[lowername] = bean as Any
            return bean
        }
    }
    /**
     * Lowercases the key like require, so beans stored by either path are found by both.
     */
    fun getcontextbean(key : String) = contextbeans[key.lowercase()]
    fun setcontextbean(key : String, value : Any) { contextbeans[key.lowercase()] = value }

    private var mSceneModel: SceneModel
        get() = _sceneModel.get()
        set(value) = _sceneModel.set(value)

    /**
     * Set when the robot is created and on every scene object swap; callers can compare it to tell
     * when scene data was last reloaded.
     */
    private var mSceneReloadTime : Long = Helpers.now()


    private var mPlanningContext : PlanningContext?
        get() = _planningContext.get()
        set(value) { _planningContext.set(value) }



    private val _planningMode = AtomicReference(PlanningMode.DEFAULT)
    /**
     * DEFAULT at start; afterLoopStartThen_500100_toRaiseEventLoop raises the loop object matching
     * this mode, and the mode's allow_task_binding gates tryBindTask.
     */
    private var mPlanningMode : PlanningMode //规划插件模式
        get() = _planningMode.get()
        set(value) { _planningMode.set(value)  }


    /**
     * The lambdas read current state on each call, so PathUser sees later changes to dutyflag,
     * priority and info without being rebuilt.
     */
    private val pathuser  =  PathUser(robotId, { dutyflag }, { priority() }, {this.info.chasLength }, {this.info.radarLength } )
    //障碍物集合
    private val blockerset = BlockerSet()




    /**
     * @param msg : log message
     *  逻辑:
     *  以机器人方法名为MeasurePoint写入influxdb
     *  同时写入RobotDebugService 日志
     */
    private fun log(method : String, msg : Any? = "invoked") {
        // Every message goes both to the influx robot table under the class and method name and to
        // RobotDebugService under the key "SmartAgv2403.<method>".
        log(robotId, method, msg)
        val k = "${this::class.java.simpleName}.$method"
        RobotDebugService.log(robotId, k, msg)
    }
    /**
     * Influx write only; used by the overload above, which adds the debug log entry.
     */
    private fun log(robotid : Long, method : String, msg : Any? = "invoked") {
        InfluxLogger.log(InfluxTable.robot, robotid, this::class.java.simpleName, method, msg)
    }

    /**
     * Hands the event name and arguments to EventHelper with this robot as target; the steps for
     * each name are this class's methods named after it, such as afterRunThen_100_toResetLsmState
     * for "afterRun".
     */
    fun raise (e : String, vararg args : Any?) { EventHelper.raise(this, e, *args) }

    /**
     * Creation time in nanos; afterLoopStartThen_122100_toDetectOffline ignores offline reports
     * during the first 30 seconds after it.
     */
    val create_time_nanos = Helpers.nanos()
    /**
     * Cache of up to 32 computed bounds keyed by the rounded pose text built in bounds().
     */
    private val mBoundsList = SizeLimitedQueue<Pair<String, Rect2D>>(32)
    /**
     * Orders tasks by task type (modelCode) first, then by taskId within the same type.
     */
    private val gTaskBindingComparator: Comparator<TaskInfo> = compareBy<TaskInfo>{ it.modelCode}.thenBy { it.taskId}
    /**
     * 可接取的任务状态
     * Holds status codes as Long, so lookups must pass Long values; an Int code never matches.
     */
    private val gBindableBillStatusSet = listOf(TaskStatus.waiting, TaskStatus.scheduling, TaskStatus.processing, TaskStatus.paused).map{ it.code.toLong() }.toSet()


    /**
     * -1 means no task number has been checked yet.
     */
    // Last chas/lift task numbers whose result has already been handled
    @Volatile private var lastcheckedchastaskno : Long = -1
    /**
     * -1 matches no real task number, so the first reported chassis and lift numbers are always
     * examined.
     */
    @Volatile private var lastcheckedlifttaskno : Long = -1
    /**
     * Disabled path ids from the last setTargetPoint call (obstacle paths plus Rule38-locked
     * paths), kept for other readers.
     */
    @Volatile private var lastLockedPaths : List<Long> = listOf()


    //修中任务优先级， 货道任务 -> 提升机过程 -> 普通移动
    @Volatile private var prioritylevel: Int = TaskPriorityCode.invalid.code

    /**
     * Backed by an AtomicBoolean so that dispose() on another thread and the loop's tryDispose see
     * the same flag.
     */
    var requiredDisposing : Boolean
        get() = _requiredDisposing.get()
        set(value) = _requiredDisposing.set(value)
    val isRequireDisposing : Boolean
        get() = requiredDisposing
    var disposedFlag : Boolean
        get() = _disposed.get()
        set(value) =_disposed.set(value)
    /**
     * Atomic so session changes reported from the watch side and reads in the loop do not race.
     */
    var webSocketSession : String
        get() = _webSocketSession.get()
        set(value) = _webSocketSession.set(value)

    /**
     * The last 128 goals passed to setTargetPoint, including empty ones; bizgoal reports the
     * newest.
     */
    private val goallogs = SizeLimitedLinkedQueue<GoalLog>(128)

    /**
     * Reset to 0 each time a fresh A* search runs in moveTo.
     */
    private val oldPlanResueCounter = AtomicInteger(0)
    /**
     * Throttles the disabled-path log in moveTo: starting at 0, the first failure decrements to -1
     * and logs, then the counter is set to 300, so later logs come once per 300 failures.
     */
    private val logDisabledPathCounter = AtomicInteger(0)
    /**
     * Set through forcepriority; forcedpriority() drops it as soon as its fnvalidate check fails.
     */
    @Volatile private var forcedpriority : ForcedPriority? = null

    /**
     * The last 8 planning records; moveTo reuses the remaining planned path only when the newest
     * record has the same goal and has not expired.
     */
    private val planLogs = SizeLimitedQueue<PlanningLog>(8)

    /**
     * Uses the same lowercased key as require and setcontextbean, so any casing removes the bean.
     */
    fun delContextBean(key: String) {
        this.contextbeans.remove(key.lowercase())
    }

    /**
     * Locking the stack keeps the empty check and head read together, so another thread cannot
     * empty it between them; returns null for an empty stack.
     */
    fun taskentry(): TaskStackEntry? =
        synchronized(this.outertaskstack) {
            if (this.outertaskstack.isempty()) null else this.outertaskstack.head()
        }

    fun innertaskentry(): TaskStackEntry? =
        synchronized(this.innertaskstack) {
            if (this.innertaskstack.isempty()) null else this.innertaskstack.head()
        }

    /**
     * TaskInfo.empty stands for "no outer task", and its id is what taskid() returns when idle.
     */
    fun task(): TaskInfo = this.taskentry()?.taskinfo ?: TaskInfo.empty

    fun taskid(): Long = this.task().taskId

    /**
     * True when a positive task id is bound here but TaskInfoService no longer reports it
     * processing, e.g. after an outside cancel; the rotate and move steps stop driving then.
     */
    fun istaskbroken(): Boolean = this.taskid().let { it > 0L && !TaskInfoService.istaskprocessing(it) }

    fun innertask(): TaskInfo = this.innertaskentry()?.taskinfo ?: TaskInfo.empty

    fun innertaskid(): Long = this.innertask().taskId

    /**
     * The inner task wins whenever one exists; the outer task is used only when the inner stack is
     * empty.
     */
    fun currenttask(): TaskInfo = this.innertask().let { if (it.isempty()) this.task() else it }

    fun currenttaskid(): Long = this.currenttask().taskId

    /**
     * Picks the log map of whichever stack currenttask() came from; null when that stack is empty.
     */
    fun tasklogs(): QueuedMap<String, Long>? {
        return if (this.currenttask().isinnertask()) this.innertaskentry()?.tasklogs else this.taskentry()?.tasklogs
    }

    /**
     * Same stack choice as tasklogs(); TaskLogStore.empty when there is no entry.
     */
    fun tasklogstore(): TaskLogStore {
        val taskentry = if (this.currenttask().isinnertask()) this.innertaskentry() else this.taskentry()
        return taskentry?.tasklogstore ?: TaskLogStore.empty
    }

    fun getSceneReloadTime(): Long {
        return this.mSceneReloadTime
    }

    /**
     * Looks at both stacks, not just their heads, so a task buried under an inner task still
     * counts.
     */
    fun taskinstack(taskid: Long): Boolean {
        return this.outertaskstack.any { taskid == it.taskinfo.taskId } || this.innertaskstack.any { taskid == it.taskinfo.taskId }
    }

    /**
     * True when any outer entry, not only the head, has a task model whose dutyflag is set.
     */
    fun onduty(): Boolean {
        return this.outertaskstack.any { isOnDutyEntry(it) }
    }

    fun scenemodel(): SceneModel = this.mSceneModel

    fun robotstate(): RobotState = this.robotstate

    fun chasangle(): Double = this.robotstate.chasOrientation

    fun offlinemarker(): DualCheckOfflineMarker = this.offlinemarker

    fun taskerrorcode(): Int = this.mTaskErrorCode

    /**
     * Maps the raw x, y and heading to a scene point of this robot model; null when the scene
     * yields none, and callers then skip planning, locking or moving.
     */
    fun pos(): PointModel? {
        val state = this.robotstate
        val ritem = this.mSceneModel.pointOfHeading(
            state.posX,
            state.posY,
            state.chasOrientation,
            this.info.modelId
        )
        return ritem
    }

    fun posx(): Double = this.robotstate.posX

    fun posy(): Double = this.robotstate.posY

    fun collisionmanager(): ICollisionManager = this.mCollisionManager

    fun plannedPathList(): List<PathModel> {
        return this.plannedpathlist
    }

    fun setPlannedPathList(pathList: List<PathModel>) {
        this.plannedpathlist = pathList
    }

    /**
     * Builds the point sequence current point, first path's source, then every path destination,
     * deduplicated by id; e.g. pos A with paths A→B, B→C gives [A, B, C].
     */
    fun plannedPointList(): List<PointModel> {
        val ppl: List<PathModel> = this.plannedPathList()
        if (ppl.isEmpty()) {
            return emptyList()
        }
        return listOfNotNull(this.pos(), ppl.first().src).plus(ppl.map { it.dst })
            .distinctBy { it.pointId }
    }

    /**
     * Locking the queue keeps an add from landing between TryActorQueue's copy and clear; actions
     * posted after dispose are dropped.
     */
    fun send(action: Runnable) {
        synchronized(this.actorqueue) {
            if (!this.isDisposed()) this.actorqueue.add(action)
        }
    }

    val planningContext: PlanningContext?
        get() = this.mPlanningContext

    fun frompos(): PointModel = this.frompos

    fun fromangle(): Double = this.fromangle

    fun frompostime(): Long = this.frompostime

    /**
     * Low means at or under chargingThreshold, e.g. threshold 20 and power 20 gives true.
     */
    fun ispowerlow(): Boolean {
        val value =
            this.robotstate.power.let { it <= this.info.chargingThreshold }
        return value
    }

    /**
     * The sign of miss is ignored and it lowers the bar, e.g. chargingEndThreshold 90 with miss -5
     * counts 85 as full.
     */
    fun ispowerfull(miss: Int = 0): Boolean {
        return this.robotstate.power.let { it >= this.info.chargingEndThreshold - miss.absoluteValue }
    }

    val pathUser: PathUser
        get() = this.pathuser

    fun getActualPathList(): List<PathModel> {
        return this.actualpathlist
    }

    fun mileage(): Double = this.robotstate.mileage

    /**
     * Axis-aligned box around the rotated chassis rectangle. Example: width 1, length 2 at (10,5)
     * heading 0 gives x 9..11 and y 4.5..5.5; at 90° the corners rotate and the box becomes x
     * 9.5..10.5, y 4..6. The cache key rounds x, y, w and l to 2 decimals and the angle to 1, so
     * small jitter hits the cache.
     */
    fun bounds(): Rect2D {
        val wid = this.info.chasWidth / 2
        val len = this.info.chasLength / 2
        val angle = this.chasangle()
        val x0 = this.posx()
        val y0 = this.posy()
        val bkey = "x=${
            DoubleExtension.format(
                x0,
                2
            )
        },y=${
            DoubleExtension.format(
                y0,
                2
            )
        },w=${
            DoubleExtension.format(
                wid,
                2
            )
        },l=${
            DoubleExtension.format(
                len,
                2
            )
        },a=${DoubleExtension.format(angle, 1)}"

        // Linear scan of at most 32 cached entries.
        val item = this.mBoundsList.filter { it.first == bkey }.firstOrNull()
        if (item != null) {
            return item.second
        }

        /**
         * 上左
         */
        val pltop = doubleArrayOf(-len, wid)

        /**
         * 下左
         */
        val plbot = doubleArrayOf(-len, -wid)

        /**
         * 上右
         */
        val prtop = doubleArrayOf(len, wid)

        /**
         * 下右
         */
        val prbot = doubleArrayOf(len, -wid)
        // Headings outside [1, 359] after normalizing, e.g. 0.5° or 359.5°, are treated as zero
        // and the corners are not rotated.
        val degree360 = PointHelper.normalize_degree_0to360(this.chasangle())
        for (it in listOf<DoubleArray>(pltop, plbot, prtop, prbot)) {
            if (1.0 <= degree360 && degree360 <= 359.0) PointHelper.rotate(it, degree360)
        }
        for (it in listOf<DoubleArray>(pltop, plbot, prtop, prbot)) PointHelper.translate(
            it,
            x0,
            y0
        )

        // After translation each array holds (x, y); the first and last elements give the x and y
        // lists.
        val xl = listOf(pltop, plbot, prtop, prbot).map { it.first() }
        val yl = listOf(pltop, plbot, prtop, prbot).map { it.last() }

        val rect = Rect2D().apply {
            this.x0 = xl.min()
            this.x1 = xl.max()
            this.y0 = yl.min()
            this.y1 = yl.max()
        }

        // The queue keeps at most 32 entries, so the cache stays small.
        this.mBoundsList.push(bkey to rect)

        return rect
    }

    /**
     * Always stores the point first. For a non-empty point, the current path is kept if the robot
     * already stands there or the point is a destination on it; otherwise a shortest path from the
     * current point is computed using the straight-line bearing, rounded to whole degrees. An
     * empty point clears the path.
     */
    fun internalSetPassingPoint(point: PointModel, cause: String) {
        internalSetPassingPoint_log(this, "point=$point cause=$cause")
        this.nextPassingPoint = point
        // When pos is null or no path is found, the point stays set and nextPassingPath keeps its
        // previous value.
        if (point.isNotEmpty()) {
            val pos = this.pos()
            if (pos == null) {
                internalSetPassingPoint_log(this, "WARNING pos null")
                return
            }
            if (pos.pointId == point.pointId) {
                return
            }
            // Only recomputes when no path in the current passing path ends at the point, e.g.
            // path A→B→C and point B is kept.
            if (this.nextPassingPath.pathList.none { it.dst.pointId == point.pointId }) {
                //计划的路径中没有找到点
                val angle = PointHelper.getP2PAngle(pos.x, pos.y, point.x, point.y)
                // No paths or rotations are excluded here, unlike in moveTo's A* search.
                val paths = this.scenemodel().findShortestPath(
                    pos,
                    point,
                    angle.roundToInt(),
                    0,
                    emptySet(),
                    this@SmartAgv2403.info.canSideMove()
                )
                if (paths == null || paths.isEmpty()) {
                    internalSetPassingPoint_log(this, "WARNING none path to $point")
                    return
                }
                // Wraps a fresh mutable copy of the path's points, since
                // afterSceneChangedThen_110_SyncPoints later replaces them in place.
                this.nextPassingPath = MergedPath(paths.pointList.toMutableList())
            }
        } else {
            // An empty point always resets to the shared empty path, which tryChasMove recognizes
            // by identity.
            this.nextPassingPath = MergedPath.emptyPath
        }
    }

    /**
     * Every mode change is logged; the value itself sits in an AtomicReference read each tick.
     */
    var planningMode: PlanningMode
        get() {
            return this.mPlanningMode
        }
        set(mode) {
            setPlanningMode_log(this, mode)
            this.mPlanningMode = mode
        }

    /**
     * The newest goal log's point; null when no goal has been set or the scene no longer has that
     * point.
     */
    fun bizgoal(): PointModel? {
        val pid = this.goallogs.queue().lastOrNull()?.goalid ?: return null
        return this.mSceneModel.pointOf(pid)
    }

    /**
     * Case-insensitive read access to internal collections for other services; unknown names
     * return null.
     */
    fun getInternalProperty(name: String): Any? {
        return when (name.lowercase()) {
            "innertaskstack" -> this.innertaskstack
            "outertaskstack" -> this.outertaskstack
            "goallogs" -> this.goallogs
            "blockerset" -> this.blockerset
            else -> null
        }
    }

    /**
     * Only the first call raises afterRun; later calls return at once.
     */
    override fun run() {
        if (bRunFlag) return
        bRunFlag = true

        this.raise("afterRun")
    }

    /**
     * beforeResetRobotState runs first, and its step beforeResetRobotStateThen_100_ClearTaskState
     * pops the current task; the path fields are then cleared under the object lock.
     */
    private fun toResetRobotState() {
        toResetRobotState_log(this, "called")

        this.raise("beforeResetRobotState")

        // Locking on this keeps these resets together for other code that also locks this robot.
        synchronized(this) {
            this.internalSetPassingPoint(PointModel.gEmptyPoint, "toResetRobotState 325")
            this.nextPassingPath = MergedPath.emptyPath
            this.actualpathlist = emptyList()
            this.destpoint = PointModel.gEmptyPoint
            this.setPlannedPathList(emptyList())
            this.mTaskErrorCode = 0
        }
    }

    /**
     * afterRun step order: reset state, register with the scheduler, then announce the robot.
     */
    fun afterRunThen_100_toResetLsmState() {
        this.toResetRobotState()
    }

    /**
     * Registration must come after the reset so that the scheduler's first tick sees cleared
     * paths.
     */
    fun afterRunThen_110_toRegisterToScheduler() {
        this.toRegisterToScheduler()
    }

    /**
     * Raised last so that listeners see a robot that is already registered.
     */
    fun afterRunThen_120_toRaiseCreatedEvent() {
        EventBusService.raise(RobotCreatedEvent(this))
    }

    //region logics
    // Registers this agent with the scheduler of its scene
    fun toRegisterToScheduler(){
        toRegisterToScheduler_log(this, "sceneId=${info.sceneId}")
        // The event is raised for listeners but not checked for cancellation, so registration
        // always goes ahead.
        val beforeRegisterEvent = BeforeRegisterRobotToSchedulerEvent(this)
        EventBusService.raise(beforeRegisterEvent)
        // The agent gets function references rather than values, so the scheduler reads live info,
        // priority and task ids each time; it receives ::priority in two positions.
        val scene = SceneSchedulerService.ofscene(info.sceneId)
        scene.register(Agent(robotId, { info }, ::priority, ::isDisposed, ::beforeeventloop, ::doeventloop,
            ::innertaskid, ::currenttaskid, ::priority))
    }

    /**
     * Catches and logs every Throwable so that a failing step of this robot does not reach the
     * scheduler calling it.
     */
    internal fun beforeeventloop (){
        try{
            raise("beforeLoopStart")
        }
        catch (t: Throwable){
            beforeeventloop_log(this, t.stackTraceToString())
        }
    }

    /**
     * The context is stored before afterLoopStart is raised so that steps like filterLockedPathSet
     * and setTargetPath see the current tick's context.
     */
    internal fun doeventloop (context: PlanningContext){
            mPlanningContext = context
            try{
                raise("afterLoopStart")
            }
            catch (t: Throwable){
                doeventloop_log(this, t.stackTraceToString())
            }
    }

    fun isDisposed(): Boolean{
        return disposedFlag
    }

    /**
     * Log entries of the current outer task sorted by number, joined as "cmd=result".
     */
    private fun getTaskLogs(): String = tasklogstore().filter { it.taskId == taskid() }.sortedBy { it.taskNo }
        .joinToString(", ") { "${it.cmd}=${it.resultCode}" }

    /**
     * Only requests disposal; the actual teardown runs later in the loop through
     * afterLoopStartThen_110100_tryDispose.
     */
    fun dispose(cause: String? = null){
        dispose_log(this, "cause=$cause")
        requiredDisposing = true
    }

    /**
     * A robot removed from RobotInfoService asks to be disposed and stops syncing.
     */
    fun beforeLoopStartThen_100110_trySyncRobotInfo() {
        val info = RobotInfoService.get(robotId)
        if (info == null) {
            requiredDisposing = true
            beforeLoopStartThen_100110_trySyncRobotInfo_log(this, "WARNING RobotInfoService.get returns null, will dispose")
            return
        } else {
            this.info = info
        }


        // A scene id with no model loads SceneModel.empty, which has no points, so pos() yields
        // nothing.
        val newscene = SceneModelService.get(info.sceneId) ?: SceneModel.empty

        // Compares by identity, so a reloaded scene object with the same id still fires both
        // events; the handlers compare scene ids to tell a reload from a switch.
        // beforeSceneChanged runs while the old scene is still current.
        if (newscene !== mSceneModel) {
            val oldscene = mSceneModel

            raise("beforeSceneChanged", oldscene, newscene)

            mSceneModel = newscene
            mSceneReloadTime = Helpers.now()

            raise("afterSceneChanged", oldscene, newscene)
        }

        // Refreshed on every call, not only on scene change, so the manager always matches
        // info.sceneId.
        mCollisionManager  = CollisionService.of(info.sceneId)
    }


    /**
     * Releases all collision locks, but only on a real scene switch, not on a reload of the same
     * scene.
     */
    fun beforeSceneChangedThen_100_toUnlockPoints(oldscene: SceneModel, newscene: SceneModel) {
        if (oldscene.info.sceneId == newscene.info.sceneId) {
            beforeSceneChangedThen_100_toUnlockPoints_log(this, "same scene")
            return
        }

        beforeSceneChangedThen_100_toUnlockPoints_log(this, "oldscene=${oldscene.info.sceneId}/${oldscene.info.sceneName} newscene=${newscene.info.sceneId}/${newscene.info.sceneName}")

        toUnlockPoints()
    }

    /**
     * On a real switch, cancels currenttask(), inner first, unless a
     * BeforeCancellingTaskWhenSceneChangedEvent listener vetoes it.
     */
    fun beforeSceneChangedThen_120_toClearTaskStack(oldscene: SceneModel, newscene: SceneModel) {
        if (oldscene.info.sceneId == newscene.info.sceneId) {
            beforeSceneChangedThen_120_toClearTaskStack_log(this, "same scene")
            return
        }

        beforeSceneChangedThen_120_toClearTaskStack_log(this, "oldscene=${oldscene.info.sceneId}/${oldscene.info.sceneName} newscene=${newscene.info.sceneId}/${newscene.info.sceneName}")


        // cancel current task
        val task = currenttask()

        // Empty tasks and non-positive ids have nothing to cancel.
        if (task.isempty() || task.taskId <= 0) {
            return
        }
        val event = BeforeCancellingTaskWhenSceneChangedEvent(this, task, oldscene, newscene)

        EventBusService.raise(event)

        // A listener that sets cancelled keeps the task across the scene switch.
        if (event.cancelled) {
            beforeSceneChangedThen_120_toClearTaskStack_log(this, "BeforeCancellingTaskForNewSceneEvent.cancelled, taskId=${task.taskId} newScene=${newscene.sceneid}")
            return
        }


        beforeSceneChangedThen_120_toClearTaskStack_log(this, "cancelling $task")

        // Runs the aftertaskcancelled steps: cancel log, BeforeTaskCancelEvent, status update and
        // lock release, then afterTaskEnd, which pops the stack entry.
        raise("afterTaskCancelled", CancelDutyRequest(this, task.taskId, SystemCaller.rcs))
    }


    /**
     * On a real scene switch the path and task state are reset unless
     * BeforeResetRobotStateWhenSceneChangedEvent is cancelled.
     */
    fun afterSceneChangedThen_100_ResetRobotState(oldscene: SceneModel, newscene: SceneModel) {
        if (oldscene.info.sceneId == newscene.info.sceneId) {
            afterSceneChangedThen_100_ResetRobotState_log(this, "return same scene")
            return
        }

        val event = BeforeResetRobotStateWhenSceneChangedEvent(this, oldscene, newscene)

        EventBusService.raise(event)

        if (event.cancelled) {
            afterSceneChangedThen_100_ResetRobotState_log(this, "BeforeResetRobotStateWhenSceneChangedEvent.cancelled, taskId=${taskid()} newScene=${newscene.sceneid}")
            return
        }

        toResetRobotState()
    }

    /**
     * Also runs on same-id reloads, swapping stored points and paths for the new scene's objects
     * by id. The parameter is shadowed by mSceneModel, which is already the new scene here. A
     * passing point missing from the new scene keeps its old object; missing paths are dropped; a
     * missing destination becomes empty.
     */
    fun afterSceneChangedThen_110_SyncPoints(oldscene: SceneModel, newscene: SceneModel) {
        val newscene = mSceneModel

        if (nextPassingPoint.isNotEmpty()) {
            newscene.pointOf(nextPassingPoint.pointId)?.let { nextPassingPoint = it }
        }
        if (!nextPassingPath.isEmpty()) {
            // Replaces entries in place inside the passing path's point list, keeping the same
            // MergedPath object.
            nextPassingPath.pointList.forEachIndexed { i, pt ->
                newscene.pointOf(pt.pointId)?.let { nextPassingPath.pointList[i] = it }
            }
        }

        // Paths are looked up by longkey; unknown keys are dropped, so the list can shrink.
        if (plannedpathlist.isNotEmpty()) {
            setPlannedPathList(plannedpathlist.mapNotNull { newscene.pathof(it.longkey) })
        }

        if (actualpathlist.isNotEmpty()) {
            actualpathlist = actualpathlist.mapNotNull { newscene.pathof(it.longkey) }
        }

        // Unlike the passing point, a destination not found in the new scene is cleared.
        if (destpoint.isNotEmpty()) {
            destpoint = newscene.pointOf(destpoint.pointId) ?: PointModel.gEmptyPoint
        }

    }

    /**
     * Runs for every scene object swap, reloads included, so the agent is registered again with
     * the scheduler of info.sceneId.
     */
    fun afterSceneChangedThen_200_toRegisterPlanning(oldscene: SceneModel, newscene: SceneModel) {
        afterSceneChangedThen_200_toRegisterPlanning_log(this, "scene=${newscene.info.sceneId}/${newscene.info.sceneName}")
        toRegisterToScheduler()
    }

    fun afterSceneChangedThen_300_raisescenechangedevent(oldscene: SceneModel, newscene: SceneModel){
        EventBusService.raise(RobotSceneChangedEvent(this))
    }

    /**
     * When the watch service has no state, the previous state object is kept; aftersyncrobotstate
     * is raised either way with the old state.
     */
    fun beforeLoopStartThen_100120_syncRobotState() {
        val oldstate = robotstate
        // robot state
        RobotStateWatchService.getRobotState(robotId)?.let { newstate ->
            robotstate = newstate
            beforeLoopStartThen_100120_syncRobotState_log(this, newstate)
        }
        // The handler for this event drops the update when the state timestamp did not change.
        raise("aftersyncrobotstate", oldstate)



    }

    //endregion

    fun beforeLoopStartThen_100130_tryMoveLockingZone() {

        // check
        if (isDisposed()) {
            beforeLoopStartThen_100130_tryMoveLockingZone_log(this, "return disposed")
            return
        }

        // state
        val onlinestate = robotstate ?: return

        // 校验当前状态是否与发送指令时的状态一致
        if (!isStateUpToDate()) {
            return
        }

        // When stopped after a move or rotate, it locks the chassis at its current position; while
        // moving, it slides the default-zone lock to a shape from the current position to
        // nextPassingPoint, but only if the heading matches the direction of travel.
        val ismoving = ismoving()
        beforeLoopStartThen_100130_tryMoveLockingZone_log(this, "moving=$ismoving")
        if (!ismoving) {
            val last_chas_cmd = lastchascmd()
            if (last_chas_cmd != null) {
                // after rotating
                val cmd = last_chas_cmd.cmd
                // Only a finished rotation counts: the reported heading must equal the commanded
                // angle within angleequals' tolerance.
                if (cmd is ChasRotateCmd && PointHelper.angleequals(cmd.angle, onlinestate.chasOrientation)) {

                    // lock detection model
                    beforeLoopStartThen_100130_tryMoveLockingZone_log(this, "after rotating")
                    toLockChasPosition("after rotating")
                    return
                }

                // Any finished straight or side move locks the stopping position, whatever the
                // last heading.
                if (cmd is ChasForwardCmd
                    || cmd is ChasBackwardCmd
                    || cmd is SideForwardCmd
                    || cmd is SideBackwardCmd
                ) {

                    // lock detection model
                    beforeLoopStartThen_100130_tryMoveLockingZone_log(this, "after moving")
                    toLockChasPosition("after moving")
                    return
                }

                // Stopped with a different last command, e.g. SoftStopCmd or LocalizationModeCmd,
                // does nothing; with no logged command at all, the moving check below returns.
                beforeLoopStartThen_100130_tryMoveLockingZone_log(this, "none after moving/rotating")
                return
            }
        }

        // forwardmoving state
        if (!(isforwardmoving() || isbackwardmoving() || issidemoving())) {
            return
        }

        // With Rule38 on, listeners of AfterRobotMovedEvent may trim the planned list to the part
        // still ahead.
        if (Rule38PrelockingDirection.enabled(info.sceneId)) {
            val event = AfterRobotMovedEvent(this, plannedpathlist)
            EventBusService.raise(event)
            val restPathList = event.restPathList
            if (null != restPathList) {
                setPlannedPathList(restPathList)
            }
        }

        if (nextPassingPoint.isEmpty()) {
            beforeLoopStartThen_100130_tryMoveLockingZone_log(this, "return nextpassingpoint.isEmpty")
            return
        }
        val dst = nextPassingPoint
        // The sliding update runs only while the robot's existing locks already cover the
        // destination point on some layer.
        if (!collisionlocking(dst.x, dst.y)) {
            beforeLoopStartThen_100130_tryMoveLockingZone_log(this, "WARNING not locking $dst")
            return
        }
        // Key built from position and destination at 3 decimals and heading at 1; a robot that
        // moved less than the rounding keeps the same key and is not locked again.
        val shapekey =
            "update (" + DoubleExtension.format(onlinestate.posX, 3) + "," +
                    DoubleExtension.format(onlinestate.posY, 3) + ") to (" +
                    DoubleExtension.format(dst.x, 3) + "," +
                    DoubleExtension.format(dst.y, 3) + ") a=" +
                    DoubleExtension.format(onlinestate.chasOrientation, 1)

        // The same key already held in the default zone means this stretch is reserved; locking it
        // again is skipped.
        if (shapekey == mCollisionManager.lockingkey(robotId, gDefaultZone)) {
            beforeLoopStartThen_100130_tryMoveLockingZone_log(this, "return already locking $shapekey")
            return
        }
        // Bearing from the current position to the destination, compared with the heading turned
        // 0, 180 or ±90 degrees, e.g. heading 90 driving backward to a point at bearing 270
        // matches chasanglebw.
        val pathangle = PointHelper.normalize_degree_0to360(
            PointHelper.getP2PAngle(
                x1 = onlinestate.posX,
                y1 = onlinestate.posY,
                x2 = dst.x,
                y2 = dst.y
            )
        )
        val chasanglefw = PointHelper.normalize_degree_0to360(onlinestate.chasOrientation)
        val chasanglebw = PointHelper.normalize_degree_0to360(onlinestate.chasOrientation + 180)
        val chasangleside1 = PointHelper.normalize_degree_0to360(onlinestate.chasOrientation + 90)
        val chasangleside2 = PointHelper.normalize_degree_0to360(onlinestate.chasOrientation - 90)

        // A mismatch, e.g. a side move whose bearing is 0 while the heading is 0, only logs and
        // leaves the old lock in place.
        if (
            (isforwardmoving() && PointHelper.angleequals(chasanglefw, pathangle))
            || (isbackwardmoving() && PointHelper.angleequals(chasanglebw, pathangle))
            || (
                    issidemoving() && (PointHelper.angleequals(
                        chasangleside1,
                        pathangle
                    ) || PointHelper.angleequals(chasangleside2, pathangle))
                    )

        ) {
            val shape = shape_by_path(dst)
            val locked = mCollisionManager.lock(robotId, gDefaultZone, shapekey, shape)
            if (!locked) {
                beforeLoopStartThen_100130_tryMoveLockingZone_log(this, "WARNING failed locking $shapekey")
                return
            }
        } else {
            beforeLoopStartThen_100130_tryMoveLockingZone_log(this, "return invalid angle, shape=$shapekey")
        }
    }

    /**
     * Skips states with the same timeInMillis as the previous one; with no previous state the
     * event is always raised.
     */
    fun afterSyncRobotStateThen_100_toRaiseEvent(oldState: RobotState?) {

        val newState = robotstate
        // Equal timestamps count as the same report even when other fields differ.
        if (oldState != null && newState.timeInMillis == oldState.timeInMillis) {
            // duplicate state ?
            return
        }

        // The reused event object is overwritten here, so each raise carries only the latest pair.
        gAfterSyncRobotStateEvent.oldState.set(oldState)
        gAfterSyncRobotStateEvent.newState.set(newState)
        EventBusService.raise(gAfterSyncRobotStateEvent)
    }

    /**
     * Builds the collision shape for driving from the current position to dst, with speed, timing,
     * rotate flag and side-move flag; BeforeComputePathShapeEvent listeners may change the radar
     * length used.
     */
    fun shape_by_path(dst: PointModel): IShape {

        val timeOffset = Mutable(Helpers.now())
        val event = BeforeComputePathShapeEvent(this, dst)
        EventBusService.raise(event)

        val robotinfo: RobotInfo
        // A copy is made only when the radar length changed by at least 1e-3, so the shared
        // RobotInfo is never edited.
        if (abs(event.radar_length - info.radarLength) < 1e-3) {
            robotinfo = info
        } else {
            robotinfo = info.copy()
            robotinfo.radarLength = event.radar_length
        }
        val shape = mCollisionManager.shapebypath(
            robotinfo,
            timeOffset,
            0L,
            scenemodel().info.timedFlag,
            posx(),
            posy(),
            dst,
            robotstate.linearSpeed,
            dst.rotateFlag,
            isSideMoveTo(dst)
        )
        return shape
    }

    // 判断是否是侧向移动，这里只判断即将锁定的区域是否为侧向移动区域
    private fun isSideMoveTo(dst: PointModel): Boolean {
        // Prefers the passing path when its last path ends at dst; otherwise looks for a leaving
        // path of the current point that ends at dst, and returns false when neither exists.
        val pathList = nextPassingPath.pathList
        if (pathList.isNotEmpty() && pathList.last().dst.pointId == dst.pointId) {
            return pathList.last().sideMove()
        }
        val current = pos() ?: return false
        val currentPath =
            current.leavingPathList.firstOrNull { path: PathModel -> path.dst.pointId == dst.pointId }
        return currentPath?.sideMove() ?: false
    }

    /**
     * Turns a pending request into disposedFlag and raises afterDisposed, whose steps release
     * locks, cancel the current task, clear the actor queue and raise RobotDisposedEvent.
     */
    fun afterLoopStartThen_110100_tryDispose() {
        FunctionTracker.begin(this, "tryDispose", 605, null) {

            // The request is checked again before being consumed, so the flags flip once per
            // request.
            if (requiredDisposing) {
                afterLoopStartThen_110100_tryDispose_log(this, "WARNIGN requiredDisposing == true")
                if (requiredDisposing) {
                    requiredDisposing = false
                    disposedFlag = true
                    afterLoopStartThen_110100_tryDispose_log(this, "WARNING robot disposed, will raise afterDisposed")
                    raise("afterDisposed")
                }
            }
        }
    }

    fun isOnline(): Boolean {
        return !isOffline()
    }

    /**
     * Reads the marker only; afterLoopStartThen_122100_toDetectOffline is the step that marks and
     * unmarks it.
     */
    fun isOffline(): Boolean {
        return offlinemarker.alreadymarked()
    }

    fun afterLoopStartThen_110110_DetectSessionChanged() {

        FunctionTracker.begin(
            this,
            "afterLoopStartThen_110110_DetectSessionChanged",
            634,
            null
        ) {

            // A null session counts as "", the initial stored value, so a robot that never
            // reported a session raises nothing.
            val session = robotstate.session ?: ""

            // The bare return leaves the whole method, since the tracker block is inlined.
            if (session == webSocketSession) {
                return
            }

            afterLoopStartThen_110110_DetectSessionChanged_log(this, "$webSocketSession >> $session")
            webSocketSession = session
            raise("afterSessionChanged")
        }
    }

    fun afterSessionChangedThen_110_handlesessionchanged() {
        val onlinestate = robotstate
        if (onlinestate == null) {
            afterSessionChangedThen_110_handlesessionchanged_log(this, "return state is null")
            return
        }
        afterSessionChangedThen_110_handlesessionchanged_log(this, 
            "chastaskno=${onlinestate.chasTaskNo}, " +
                    "lifttaskno=${onlinestate.liftTaskNo}, " +
                    "state=$onlinestate"
        )
    }

    /**
     * Checks run from cheapest to costliest. isStateUpToDate may raise afterAgvCmdTimeout as a
     * side effect, and the final check requires the robot to hold a lock over its own position, so
     * an idle robot is not moved until toLockAround or toLockChasPosition has succeeded.
     */
    fun isChasIdle(): Boolean {

        val detailed = loggingflags.chas_idle

        // check
        if (isDisposed()) {
            isChasIdle_log(this, "return disposed")
            return false
        }

        if (isOffline()) {
            isChasIdle_log(this, "return offline")
            return false
        }

        // 最后执行的指令已响应
        if (!isStateUpToDate()) {
            // Until the last command is acknowledged, the chassis counts as busy even if the state
            // says idle.
            isChasIdle_log(this, "return !isStateUpToDate")
            return false
        }

        val onlinestate = robotstate

        // idle
        if (!onlinestate.chasidle()) {
            isChasIdle_log(this, "return !state.chasidle")
            return false
        }

        // available
        if (onlinestate.notavaiable()) {
            isChasIdle_log(this, "return state.notavaiable")
            return false
        }

        // locking to current position
        if (!collisionlocking(onlinestate.posX, onlinestate.posY)) {
            // Prints the position at 3 decimals to match the precision of the lock keys.
            isChasIdle_log(this, 
                "return !locking Point(" +
                        "${"%.3f".format(onlinestate.posX)}, " +
                        "${"%.3f".format(onlinestate.posY)})"
            )
            return false
        }

        return true
    }

    // 当前的状态是否与发送指令时的状态一致
    fun isStateUpToDate(): Boolean {
        // Two gates: the state must be stamped at least a grace period after the last send, and
        // then the robot must acknowledge the last command number. With a 500 ms grace, a command
        // sent at T with a state stamped T+300 ms fails the first gate.
        val onlinestate = robotstate
        val gate = cmdGateState
        // 发送指令后须等待一段宽限时间，状态才视为最新
        val freshnessGraceMs =
            if (Vda5050Env.isVda5050Vehicle(robotId)) Vda5050Env.stateFreshnessGraceAfterCmdMs() else MIN_CMD_RUN_MILLIS
        // Both sides are nanos; the grace in milliseconds is converted before adding.
        if (onlinestate.timenanos < gate.lastSentTime + TimeUnit.MILLISECONDS.toNanos(freshnessGraceMs)) {
            return false
        }
        // Copied from the single gate snapshot read above, so the number and time belong to the
        // same send.
        val lastNO = gate.lastCmdNO

        isStateUpToDate_log(this, 
            "vdaEff=${onlinestate.vdaEffectiveTaskNo} chas=${onlinestate.chasTaskNo} lift=${onlinestate.liftTaskNo} last=${onlinestate.lastTaskNo} sent=${gate.lastCmdNO}"
        )

        // VDA5050 vehicles may acknowledge through vdaEffectiveTaskNo, which must be positive and
        // at least the last number sent.
        val vdaState = Vda5050Env.isVda5050Vehicle(robotId)
        if (vdaState && onlinestate.vdaEffectiveTaskNo > 0L && onlinestate.vdaEffectiveTaskNo >= lastNO) {
            return true
        }
        // 应用号须追上最后下发号
        if (onlinestate.lastReceivedCmdNO() >= lastNO) {
            // Acknowledged once the highest number the robot reports received reaches the last
            // sent, e.g. sent 42 and received 42 gives true.
            return true
        }

        // 指令超时判断
        val now = Helpers.nanos()
        val diff = now - gate.lastSentTime
        // An alert is raised on each check once 5 seconds pass without acknowledgement.
        if (diff > TimeUnit.SECONDS.toNanos(5L)) {
            EventBusService.raise(
                LiveAlertMsg(
                    this.javaClass.simpleName,
                    1194,
                    "${robotId}号车 指令($lastNO)超时",
                    robotId,
                    info.sceneId
                )
            )
        }
        // After AGV_CMD_TIMEOUT_SECONDS, afterAgvCmdTimeout rolls the gate number back so that the
        // loop can continue.
        if (isLastCmdTimeout()) {
            isStateUpToDate_log(this, "WARNING last cmd timeout")
            raise("afterAgvCmdTimeout")
        }
        return false
    }

    /**
     * Lowers the expected command number to what the robot reports, e.g. sent 42 while chassis
     * reports 40 and lift 38 gives a gate number of 40, so the gate stops waiting for 42.
     */
    fun afterAgvCmdTimeoutThen_100_toRollbackAgvCmdno() {
        val state = robotstate ?: return
        // The larger of the two numbers is used so that neither the lift nor the chassis side is
        // expected to go backward.
        val offset = max(state.liftTaskNo, state.chasTaskNo)

        afterAgvCmdTimeoutThen_100_toRollbackAgvCmdno_log(this, 
            "state.liftno=${state.liftTaskNo} " +
                    "state.chasno=${state.chasTaskNo} " +
                    "offset=$offset"
        )

        // The send time is kept, so the timeout condition stays true until a new command is sent.
        cmdGateState = CmdGateState(offset, cmdGateState.lastSentTime)
    }

    /**
     * Same order as isChasIdle but checks availability before idleness and needs no position lock.
     */
    fun isLiftIdle(): Boolean {

        val detailed = loggingflags.lift_idle

        // check
        if (isDisposed()) {
            isLiftIdle_log(this, "return disposed")
            return false
        }

        if (isOffline()) {
            isLiftIdle_log(this, "return offline")
            return false
        }

        // 最后执行的指令已响应
        if (!isStateUpToDate()) {
            isLiftIdle_log(this, "return !this.isStateUpToDate")
            return false
        }

        val onlinestate = robotstate

        // available
        if (onlinestate.notavaiable()) {
            isLiftIdle_log(this, "return state.notavaiable")
            return false
        }

        // idle
        if (!onlinestate.liftidle()) {
            isLiftIdle_log(this, "return !state.liftidle")
            return false
        }

        return true
    }

    /**
     * Elapsed nanos since the last send compared with AGV_CMD_TIMEOUT_SECONDS; equal counts as
     * expired.
     */
    fun isLastCmdTimeout(): Boolean {
        val timeout = TimeUnit.SECONDS.toNanos(RCSEnv.AGV_CMD_TIMEOUT_SECONDS)
        val expired = Helpers.nanos() - cmdGateState.lastSentTime
        return expired >= timeout
    }

    fun afterDisposedThen_ShutdownWorkerThread() {

        afterDisposedThen_ShutdownWorkerThread_log(this, "robotId=${robotId}")
    }

    /**
     * First afterDisposed step: frees every collision lock so that other robots can plan through
     * this area.
     */
    fun afterDisposedThen_100_UnlockPoints() {

        toUnlockPoints()
    }

    /**
     * Cancels the inner or outer task on top, if any, through the normal aftertaskcancelled steps.
     */
    fun afterDisposedThen_120_RaiseTaskCanceled() {
        val taskid = currenttaskid()
        if (taskid > 0) {
            raise("aftertaskcancelled", CancelDutyRequest(this, taskid, SystemCaller.rcs))
        }
    }

    /**
     * Drops queued actions; send() also refuses new ones once disposed.
     */
    fun afterDisposedThen_130_ClearActorQueue() {
        synchronized(actorqueue) {
            actorqueue.clear()
        }
    }

    /**
     * Raised last so that listeners see a robot with locks and task already released.
     */
    fun afterDisposedThen_140_raiserobotdisposed() {

        EventBusService.raise(RobotDisposedEvent(this))
    }

    /**
     * Releases this robot's locks on every layer of the current scene's collision manager.
     */
    private fun toUnlockPoints() {
        mCollisionManager.release(robotId)
        toUnlockPoints_log(this, "locking released")
    }

    /**
     * Inner tasks are skipped; only an outer task gets a status update and a released task lock.
     */
    private fun toUnlockTask(newstatus: TaskStatus = TaskStatus.canceled) {
        val task = currenttask()
        // Inner tasks are not updated in TaskInfoService, so there is nothing to write back for
        // them.
        if (task.isempty() || task.isinnertask()) return
        val taskid = task.taskId
        toUnlockTask_log(this, "taskId=$taskid, newstatus=$newstatus")
        val info = TaskInfoService.get(taskid)
        if (info == null) {
            toUnlockTask_log(this, "WARNING task not found $taskid")
            return
        }
        // The old status is read fresh from the service and passed as the expected value together
        // with the mileage; a refused update is only logged.
        val ok = TaskInfoService.updateStatus(
            taskId =taskid,
            newStatus = newstatus.code,
            oldStatus = info.statusId.toInt(),
            robotId, robotstate.mileage
        )
        if (ok == false) {
            toUnlockTask_log(this, "WARNING failed TaskInfoService.updateStatus: taskid=$taskid newstatus=$newstatus")
        }
        // The task lock is released even when the status update failed.
        LockTask.unlock(robotId, taskid, name)
    }

    fun afterLoopStartThen_110120_TryLockAround() {
        FunctionTracker.begin(this, "afterLoopStartThen_110120_TryLockAround", 852) {
            toLockAround()
        }
    }

    /**
     * Locks the standing position only for an online, up-to-date robot in a real scene whose
     * chassis is not working and whose linear speed is at most 0.001.
     */
    fun toLockAround() {
        if (isDisposed()) {
            toLockAround_log(this, "return disposed")
            return
        }
        if (isOffline()) {
            toLockAround_log(this, "return offline")
            return
        }
        val scene = scenemodel()
        if (scene.info.sceneId <= 0) {
            toLockAround_log(this, "return empty scene")
            return
        }
        val state = robotstate
        if (state.robotId <= 0) {
            toLockAround_log(this, "return empty state")
            return
        }
        if (!isStateUpToDate()) {
            toLockAround_log(this, "return state not updated")
            return
        }
        // A working chassis keeps its moving lock from
        // beforeLoopStartThen_100130_tryMoveLockingZone instead.
        if (state.chasdoing()) {
            toLockAround_log(this, "return state.chasdoing")
            return
        }
        if (abs(state.linearSpeed) > 0.001) {
            toLockAround_log(this, "return state.linearSpeed > 0.001")
            return
        }
        toLockChasPosition("toLockAround")
    }

    /**
     * 确保车身站在此处时不会发生碰撞
     */
    fun toLockChasPosition(cause: String? = null) {
        // Reserves the area the chassis covers where it stands, plus a rotation circle when
        // allowed. The key rounds position to 2 decimals and heading to 1 and includes the circle
        // flag; when the held key is equal, nothing is re-locked.
        if (isDisposed()) {
            toLockChasPosition_log(this, "return disposed")
            return
        }
        val state = robotstate
        val posinfo = pos()
        val posx = state.posX
        val posy = state.posY
        // Rule19 decides whether the rotation circle should be pre-locked at this pose on the main
        // road.
        val circleflag = Rule19PrelockingCirclePointOnMainroad.prelock(this.info.sceneId, x = posx(), y = posy(), angle = state.chasOrientation)
        val shapekey = "position=(${DoubleExtension.format(posx, 2)},${DoubleExtension.format(posy, 2)}" +
                " angle=${DoubleExtension.format(state.chasOrientation, 1)} circle=${circleflag})"
        val locking = mCollisionManager.lockingkey(robotId, gDefaultZone)
        if (locking == shapekey) {
            toLockChasPosition_log(this, "return locking.key=$shapekey cause=$cause")
            return
        }
        toLockChasPosition_log(this, "shape=$shapekey, cause=$cause")
        // Positions outside the scene limits are refused, so a bad localization never reserves
        // space.
        if (posx !in RCSEnv.RCS_SCENE_MIN_XY..RCSEnv.RCS_SCENE_MAX_XY) {
            toLockChasPosition_log(this, "WARNING invalid posx")
            return
        }
        if (posy !in RCSEnv.RCS_SCENE_MIN_XY..RCSEnv.RCS_SCENE_MAX_XY) {
            toLockChasPosition_log(this, "WARNING invalid posy")
            return
        }
        // Rule45 may enlarge the chassis size at special points, so it works on a copy to keep the
        // shared info unchanged.
        val robotinfo = this.info.copy()
        Rule45SpecialChasSizeOnPoint.overwrite(robotinfo, posx, posy)
        val chasshape = mCollisionManager.staticchas(robotinfo, posx, posy, state.chasOrientation)
        // The circle is added only on a rotatable point, with the Rule19 flag set, and when the
        // robot's locks already cover that circle; otherwise only the chassis shape is locked.
        val fullshape = if (posinfo?.rotateFlag == true && circleflag) {
            val rotateshape = collisionmanager().createCircleShape(posinfo.x, posinfo.y, robotinfo.minradius())
            if (collisionlocking(rotateshape)) {
                CompositeShape(listOf(chasshape, rotateshape))
            } else {
                chasshape
            }
        } else {
            chasshape
        }
        // A failed lock is only logged; the position event below reports success or failure either
        // way.
        val locked = mCollisionManager.lock(robotId, gDefaultZone, shapekey, fullshape)
        if (!locked) {
            toLockChasPosition_log(this, "WARNING locking failed")
        }
        EventBusService.raise(AGVPositionLockingStateEvent(robotId, locked, posx, posy))
    }

    /**
     * Moves pending tasks onto the stacks, inner tasks onto the inner stack and outer onto the
     * outer.
     */
    fun afterLoopStartThen_110130_tryInsertPendingTasks() {
        FunctionTracker.begin(this, "afterLoopStartThen_110130_TryInsertPendingTasks", 973) {
            val tl: Queue<TaskInfo> = pendingtasklist
            // An unlocked emptiness check keeps the common case cheap; the check is repeated under
            // the lock.
            if (tl.isEmpty()) return
            synchronized(tl) {
                if (tl.isNotEmpty()) {
                    // Pushing in reverse keeps the original order on top, e.g. pending [A, B]
                    // pushes B then A, so A becomes the head.
                    for (taskinfo in tl.reversed()) {
                        val entry = TaskStackEntry(taskinfo)
                        if (taskinfo.isinnertask()) {
                            afterLoopStartThen_110130_tryInsertPendingTasks_log(this, "inner $taskinfo")
                            innertaskstack.push(entry)
                        } else {
                            afterLoopStartThen_110130_tryInsertPendingTasks_log(this, "outer $taskinfo")
                            outertaskstack.push(entry)
                        }
                    }
                    // Cleared under the same lock used by toInsertTaskList, so tasks added
                    // meanwhile are not lost; afterInsertPendingTask then clears the target and
                    // announces the binding.
                    tl.clear()
                    raise("afterInsertPendingTask")
                }
            }
        }
    }

    /**
     * Passing the empty point makes setTargetPoint clear every path field through setEmptyPath, so
     * the next plan starts from the new task.
     */
    fun afterInsertPendingTaskThen_200_cleartargetpoint() {
        log("afterinsertpendingtaskthen_200_cleartargetpoint")
        setTargetPoint(
            scenemodel(),
            PointModel.gEmptyPoint,
            PointModel.gEmptyPoint
        )
    }

    /**
     * Announces the task now on top as bound, for listeners that track bindings.
     */
    fun afterInsertPendingTaskThen_400_raisetaskingbindingevent() {
        log("afterinsertpendingtaskthen_300_raisetaskingbindingevent")
        EventBusService.raise(AfterTaskBindingEvent(this, currenttask()))
    }

    /**
     * Copies and clears under the lock, then runs outside it, so other threads can keep posting;
     * actions posted while running wait for the next tick.
     */
    fun afterLoopStartThen_110140_TryActorQueue() {
        if (isDisposed() || actorqueue.isEmpty()) return
        FunctionTracker.begin(this, "afterLoopStartThen_110140_TryActorQueue", 1030) {
            val actionlist = ArrayList<Runnable>()
            synchronized(actorqueue) {
                actionlist.addAll(actorqueue)
                actorqueue.clear()
            }
            // Each action runs on its own, and a failure is logged without stopping the rest.
            actionlist.forEach {
                runCatching {
                    it.run()
                }.onFailure {
                    afterLoopStartThen_110140_TryActorQueue_log(this, it.stackTraceToString())
                }
            }
        }
    }

    // Tries to bind a waiting task to this robot once the loop has started: it filters
    // and sorts candidate tasks, picks the top one, locks it and updates its status.
    fun afterLoopStartThen_120100_tryBindTask() {
        // Logs under the label "tryBindTask".
        fun _log(msg: String) = log("tryBindTask", msg)

        val scene= scenemodel()
        //获取场景定义状态
        if(scene.info.pauseFlag){
            // A paused scene binds nothing.
            _log("return scene.pauseFlag")
            return
        }
        // Planning modes can forbid binding, e.g. while a special loop is active.
        if (!planningMode.allow_task_binding) {
            _log("return !agv_planning_mode.allow_task_binding")
            return
        }
        // Start time; each later costlist entry is the elapsed milliseconds at a checkpoint.
        val curts=Helpers.now()
        val costlist= mutableListOf<Long>()
        // Exceptions are caught and logged line by line; a plain return inside leaves the whole
        // method.
        runCatching {
            val entry=FunctionTracker.FuncEntry(this.javaClass.simpleName,"afterLoopStartThen_120100_TryBindTask",1055,"robot=${this.robotId}")
            FunctionTracker.entries.put(entry.handle,entry)
            // Readiness is checked again after QueryTaskBindingEvent because its listeners run in
            // between.
            if(!this.isReadyForNewTask()){
                _log("return not ready(1)")
                return
            }
            costlist.add(Helpers.now()-curts)
            // Listeners may cancel binding for this robot this tick.
            val beforebindingevent=QueryTaskBindingEvent(this,false)
            EventBusService.raise(beforebindingevent)

            costlist.add(Helpers.now()-curts)
            if (beforebindingevent.cancelled) {
                _log("return beforebindingevent.cancelled")
                return
            }
            // Scenes with billflag off do not bind tasks.
            if (!scene.info.billflag) {
                _log("return !scene.billflag")
                return
            }
            if(!this.isReadyForNewTask()) {
                _log("return not ready(2)")
                return
            }

            // Caps how many candidate tasks are examined per tick.
            val gBillBatchSize=RCSEnv.RCS_BILL_BATCH_SIZE
            //更新场景任务列表queuelist
            val gWaitingSet=this.gBindableBillStatusSet
            // Candidates must have a bindable status and an event time not later than now.
            // Future-dated tasks wait until their time arrives. (task_queue.zoneid is the IO zone
            // group an ioswap order needs, not the collision layer gDefaultZone numbers.)
            var queuelist = TaskInfoService.filter{tb->
                var valid=true
                if(!gWaitingSet.contains(tb.statusId)) valid=false
                else if(tb.eventtime>Helpers.now()) valid=false
                valid
            }.sortedBy { it.taskId }

            // Since candidates are sorted by id, only the lowest-id batch is looked at, and an
            // alert reports the overflow.
            if(queuelist.size>gBillBatchSize){
                EventBusService.raise(
                    LiveAlertMsg(
                        this@SmartAgv2403.javaClass.simpleName,
                        0x642,
                        "${info.sceneId}号场景 任务队列（${queuelist.size}）大于任务批次限制（${gBillBatchSize}）",robotId,info.sceneId)
                )
            }

            //过滤已被绑定的任务
            queuelist = queuelist.take(gBillBatchSize).filter{ !this.hasTaskBound(it)
            }
            // Listeners may replace the candidate list before the assignability filter.
            var billes = BeforeFilteringTaskList1Event(this,queuelist)
            EventBusService.raise(
                billes
            )
            var defaultList = billes.billlist
            if(defaultList.isEmpty()){
                _log("return defaultList.isEmpty")
                return
            }
            // Next, the tasks this robot may not take are removed, then the rest are sorted: tasks
            // assigned to this robot first, then by priority, then by id. E.g. (unassigned, prio
            // 1, id 5) and (assigned here, prio 3, id 9) gives 9 first.
            _log("defaultList=${defaultList.map{ "${it.taskId}/${it.statusId}/${it.robotId}" }}")
            //判断机器人是否可被指派任务

            defaultList= defaultList.filter{ this.isAssignableForTask(it) }
            //对队列进行排序
            defaultList = defaultList.sortedWith(
                compareBy<TaskInfo> { if (it.robotId.toLong() == this.robotId) 0 else 1 }
                    .thenBy { it.priority }
                    .thenBy { it.taskId }
            )
            costlist.add(Helpers.now()-curts)
            _log("waitlist=${defaultList.map{ it.taskId }}")

            // Prepared for the second filter; raised only when there is nothing to recover.
            var billes2 = BeforeFilteringTaskList2Event(this,defaultList)
            //优先恢复本机器人处理中、暂停或调度中的任务
            var recoverlist=defaultList.filter{ it.robotId.toLong() ==this.robotId &&
                    (it.statusId==TaskStatus.processing.code.toLong()||
                            it.statusId==TaskStatus.paused.code.toLong()||
                            it.statusId==TaskStatus.scheduling.code.toLong()
                            ) }

            // Tasks already held by this robot in processing, paused or scheduling state go
            // straight in as the list, and listeners are not asked.
            if(recoverlist.isNotEmpty()){
                _log("WARNING recoverlist=${recoverlist.map{ "${it.taskId}:${it.statusId}" }}")
                billes2.billlist=recoverlist
            }else{
                EventBusService.raise(
                    billes2
                )
            }
            // top comes either from a listener's selection or from priority, balancing and
            // distance.
            val top:TaskInfo
                // A listener's explicit selection skips the priority, balance and nearest-robot
                // checks.
                if(billes2.selected()){
                    _log("selected=${billes2.selectedbill?.taskId}")
                    top= billes2.selectedbill!!
                }else {
                    _log("filterlist=${billes2.billlist.map { "${it.taskId}" }}")
                    if(billes2.billlist.isEmpty()){
                        _log("WARNING filterevent.billlist.isEmpty")
                        return
                    }
                    //筛选最优优先级
                    val topPriority = billes2.billlist.minOfOrNull { it.priority }
                    // Only happens with an empty list, which the check above already returned on.
                    if (topPriority == null) {
                        _log("return failed getting top priority")
                        return   //未获取最优优先级
                    }
                    //筛选所有最优优先级任务
                    var topList = billes2.billlist.filter{it.priority==topPriority}
                    // A lower number means a higher priority, e.g. priorities [2, 1, 1] keep the
                    // two 1s.
                    _log("topPriority=${topPriority} topList=${topList.map { "${it.taskId}" }}")

                    //由TaskBalancer对最优优先级任务进行均衡筛选
                    val balancedlist = TaskBalancer.filter(this,topList)
                    // TaskBalancer may remove every task at the top priority for this robot.
                    if (balancedlist.isEmpty()) {
                        _log("return balancedlist.isEmpty")
                        return
                    }
                    costlist.add(Helpers.now()-curts)
                    _log("balanced=${balancedlist.map{ "${it.taskId}:${it.priority}:${it.goals}" }}")
                    //按绑定排序取第一条
                    top = balancedlist.sortedWith(
                        this.gTaskBindingComparator
                    ).firstOrNull() ?: return

                    //判断是否是机器人最近的任务
                    if(!isNearestRobotToTask(top)){
                        // Another robot that can take the task is nearer, so this robot leaves it.
                        _log("return !this.isNearestRobotOfTask ${top.taskId}")
                        return
                    }
                }

            // The task on top of the outer stack is not bound again.
            if(top.taskId==this.taskid()){
                _log("return top == ${top.taskId}:${top.modelCode}:${top.statusId}")
                return
            }

            //执行任务预绑定事件
            val beforeBindingTaskEvent = BeforeBindingTaskEvent(this,top)
            // The last veto before the task lock; the reason is logged.
            EventBusService.raise(beforeBindingTaskEvent)

            if (beforeBindingTaskEvent.cancelled) {
                _log("return BeforeBindingTaskEvent.cancelled: ${beforeBindingTaskEvent.reason}")
                return
            }
            // Lock held for 30 seconds under this robot's name so that other robots' binding
            // attempts fail meanwhile.
            val seconds = 30L
            if (!LockTask.lock(this.robotId,top.taskId,this.name, seconds)) {
                // if top bill was already locked then return
                _log("return !LockTask.lock ${top.taskId}")
                return
            }
            //获取机器人mileage
            val oldStatusFlag = top.statusId.toInt()
            // Waiting and scheduling tasks become processing; paused or processing tasks keep
            // their status when recovered.
            val newStatusFlag = if(oldStatusFlag == TaskStatus.waiting.code) TaskStatus.processing.code
                else if(oldStatusFlag == TaskStatus.scheduling.code) TaskStatus.processing.code
                else oldStatusFlag
            // The old status is the expected value; if another writer changed it, the update fails
            // and the task is not bound.
            if (TaskInfoService.updateStatus(
                top.taskId,
                newStatusFlag,
                oldStatusFlag,
                this.robotId,
                mileage())) {
                costlist.add(Helpers.now()-curts)
                _log("binding cost=$costlist task=$top")
                // Pushed onto the outer stack, then afterBindingTask clears the task logs and
                // announces the binding.
                this.outertaskstack.push(TaskStackEntry(top))
                raise("afterBindingTask")
            } else {
                // Rolls back: releases the lock and refreshes the cached task so that the next
                // tick sees its real status.
                LockTask.unlock(this.robotId,top.taskId,this.name)
                TaskInfoService.refresh(top.taskId)
                _log("return !TaskInfoService.updateStatus ${top.taskId}")
                return
            }

                // Closes the tracker entry and logs it when the binding took at least the logging
                // threshold.
                FunctionTracker.entries.invalidate(entry.handle)
                if (entry.cost() >= FunctionTracker.mincostforlogging)
                    FunctionTracker.info("begin", entry.string())
            }.onFailure {
                // The message and every stack line are logged separately.
                _log("WARNING ${it.message}")
                it.stackTraceToString().lines().forEach {
                    _log(it)
                }
            }
    }

    /**
     * A task in waiting or scheduling is never counted as bound.
     */
    fun hasTaskBound(task: TaskInfo): Boolean {
        // Status ids are Longs, converted so they can be compared with the enum codes.
        when (task.statusId.toInt()) {
            TaskStatus.waiting.code, TaskStatus.scheduling.code -> return false
        }
        //优先查任务指定的机器人
        if (task.robotId != 0L) {
            // Fast path: the robot named on the task holds it as its outer task.
            val otherrobot = RobotLsmService.get(task.robotId)
            if (otherrobot != null && otherrobot.taskid() == task.taskId) {
                return true
            }
        }
        //否则遍历查询
        val lamremovelist = RobotLsmService.filter { robot -> robot.task().taskId == task.taskId }
        // Fallback: any robot whose outer task has this id.
        return lamremovelist.any { robot -> robot.taskid() == task.taskId }
    }


    /**
     * 判断机器人能否接取该任务
     * 依次检查场景、任务状态、指定车号、电量、储位、值班标记、订单池及规则限制
     */
    fun isAssignableForTask(
        taskinfo: TaskInfo,
        checkdutyflag: Boolean = true
    ): Boolean {
        //规则限制的日志由开关控制
        val verboseflag: Boolean = loggingflags.assign_task
        //机器人和任务所在场景一致才继续分析
        if (taskinfo.sceneId != info.sceneId) {
            return false
        }
        //任务状态须可接取
        if (!gBindableBillStatusSet.contains(taskinfo.statusId)) {
            // The set holds Long codes, matching statusId.
            return false
        }
        //当前已绑定的任务不再接取
        if (taskinfo.taskId == taskid()) {
            // Already the outer task here.
            return false
        }
        //暂停的task只能由原机器人接取
        if (taskinfo.statusId == TaskStatus.paused.code.toLong() && taskinfo.robotId != robotId) {
            // A paused task can be taken only by the robot that paused it; with robotId 0 the next
            // check also refuses it.
            return false
        }
        //指定了车号的task 只有这一台车可以接
        if (taskinfo.robotId != 0L && taskinfo.robotId != robotId) {
            // A task naming a robot is for that robot only.
            return false
        }
        val state = robotstate
        //电量过低时只能接换电、充电、停车、手动导航任务
        if (state.power <= info.minBattery) {
            // At or under minBattery only battery replacing, charging, parking and manual
            // navigation pass; every other task raises a low-power alert each time it is checked.
            val allowedlist = arrayOf(
                TaskModelCode.batteryreplacing.code,
                TaskModelCode.charging.code,
                TaskModelCode.parking.code,
                TaskModelCode.manualnavigate.code
            )
            if (!allowedlist.contains(taskinfo.modelCode)) {
                EventBusService.raise(
                    LiveAlertMsg(
                        javaClass.simpleName,
                        1796,
                        "${robotId}号车 电量过低",
                        robotId,
                        info.sceneId
                    )
                )
                isAssignableForTask_log(
                    this,
                    taskinfo,
                    "return power(${state.power}) <= min(${info.minBattery}"
                )
                return false
            }
        }
        //指定了允许车辆的接单列表判断
        if (!taskinfo.allowed(robotId)) {
            // The task's own allow list of robots.
            isAssignableForTask_log(this, taskinfo, "return !task.allowed")
            return false
        }
        //非空车状态下接取规则
        val stacks: BoxCodeList = robotstate().stacklist()
        // Loaded robots take only service tasks and batch picking freely; other kinds need a
        // BeforeCheckingStacksEvent listener to allow them.
        if (!stacks.all { it.isEmpty() }) {
            when (taskinfo.modelCode) {
                TaskModelCode.charging.code -> {}
                TaskModelCode.batteryreplacing.code -> {}
                TaskModelCode.parking.code -> {}
                TaskModelCode.manualnavigate.code -> {}
                //一车多条任务类型
                TaskModelCode.batchpicking.code -> {}
                //其他任务由事件决定是否允许
                else -> {
                    // Default for the event is decided by its listeners; refusal raises an alert
                    // and a log.
                    val event = BeforeCheckingStacksEvent(this, taskinfo, stacks)
                    EventBusService.raise(event)
                    if (!event.allowed) {
                        EventBusService.raise(
                            LiveAlertMsg(
                                javaClass.simpleName,
                                1829,
                                "${robotId}号车 车内储位有货",
                                robotId,
                                info.sceneId
                            )
                        )
                        isAssignableForTask_log(this, taskinfo, "return stack not empty")
                        return false
                    }
                }
            }
        }
        //按值班标记过滤
        if (checkdutyflag) {
            // UTILIZED passes unless the robot is being drained for maintenance. RESPECTED and
            // NOTICED return at once for the listed kinds, skipping the pool, R30, R35 and event
            // checks below; other flags refuse.
            when (dutyflag) {
                RobotDutyFlag.UTILIZED -> {
                    if (info.maintenanceFlag) {
                        isAssignableForTask_log(this, taskinfo, "return maintenance draining")
                        return false
                    }
                }
                RobotDutyFlag.RESPECTED -> {
                    // RESPECTED allows only charging, battery replacing, parking and manual
                    // navigation.
                    return when (taskinfo.modelCode) {
                        TaskModelCode.charging.code -> true
                        TaskModelCode.batteryreplacing.code -> true
                        TaskModelCode.parking.code -> true
                        TaskModelCode.manualnavigate.code -> true
                        else -> {
                            isAssignableForTask_log(this, taskinfo, "return dutyflag==RESPECTED")
                            false
                        }
                    }
                }
                RobotDutyFlag.NOTICED -> {
                    // NOTICED allows the same kinds plus batch picking.
                    return when (taskinfo.modelCode) {
                        TaskModelCode.charging.code -> true
                        TaskModelCode.batteryreplacing.code -> true
                        TaskModelCode.parking.code -> true
                        TaskModelCode.manualnavigate.code -> true
                        TaskModelCode.batchpicking.code -> true
                        else -> {
                            isAssignableForTask_log(this, taskinfo, "return dutyflag==NOTICED")
                            false
                        }
                    }
                }
                else -> {
                    isAssignableForTask_log(this, taskinfo, "return dutyflag==${dutyflag}")
                    return false
                }
            }
        }

        /**
         * 托管任务判断
         */
        if (taskinfo.poolid != 0L) {
            //本车所绑定的订单池
            val thispoolid = OrderPoolBindingService.getbindingpoolid(robotId)
            // Robot not in a pool: refused only when the task's pool is full. Same pool: no limit.
            // Other pool: refused when this robot's pool is at or under its minimum, or the task's
            // pool is full; e.g. pool 1 with min 2 and 2 bound keeps its robot.
            when (thispoolid) {
                0L -> {
                    //本车未绑定订单池 任务所在池已满则不接
                    if (isotherpoolfull(taskinfo)) {
                        isAssignableForTask_log(this, taskinfo, "return >= otherpool.maxworkers")
                        return false
                    }
                }
                taskinfo.poolid -> {
                    //同一订单池 不做限制
                }
                else -> {
                    //绑定了其他订单池 本池人手不足或任务所在池已满则不接
                    if (isthispoollow(thispoolid)) {
                        isAssignableForTask_log(this, taskinfo, "return <= thispool.minworkers")
                        return false
                    }
                    if (isotherpoolfull(taskinfo)) {
                        isAssignableForTask_log(this, taskinfo, "return >= otherpool.maxworkers")
                        return false
                    }
                }
            }
        }
        /**
         * R30 按目标限制最大运行车辆数
         */
        val mounttaskrulelist =
            Rule30MaxChasByGoal.cachedlist.bysceneid(info.sceneId)
        // For each R30 item the task matches, the count of robots already running toward that goal
        // must stay below max.
        for (config in mounttaskrulelist) {
            //任务命中规则项且运行车辆数达到上限则不接
            for (list in config.items) {
                if (list.matches(taskinfo)) {
                    // E.g. max 2 with 2 running refuses the task.
                    val werelunningone = list.countRunningRobots(info.sceneId)
                    if (werelunningone >= list.max) {
                        if (verboseflag) {
                            isAssignableForTask_log(
                                this, taskinfo,
                                "return rule30 ${list.goal} max=${list.max}"
                            )
                        }
                        return false
                    }
                }
            }
        }

        // Limits on arrangement at the robot's current position, then a final listener veto.
        run {
            /**
             * R35 排布限制判断
             */
            val chasx = posx()
            val chasy = posy()
            val mounttaskrulelist =
                Rule35LDArrangeLimits.cachedlist.bysceneid(info.sceneId)
            // Any R35 item hit by this robot, position and task refuses it.
            for (config in mounttaskrulelist) {
                val founditem: Rule35LDArrangeLimits.RuleItem? = config.hits(
                    info.sceneId,
                    robotId,
                    chasx,
                    chasy,
                    taskinfo
                )
                if (founditem != null) {
                    if (verboseflag) {
                        isAssignableForTask_log(this, taskinfo,
                            "return rule35 ${founditem.name} hits ${taskinfo.taskId}")
                    }
                    return false
                }
            }
            /**
             * 由事件决定是否可接取
             */
            val event = BeforeCheckingAssignableEvent(this, taskinfo)
            // Listeners decide last; their cause is logged on refusal.
            EventBusService.raise(event)
            if (!event.assignable) {
                isAssignableForTask_log(
                    this,
                    taskinfo,
                    "return skip ${taskinfo.taskId}: ${event.cause}"
                )
                return false
            }
        }
        // Passed every check.
        return true
    }


    /**
     * 检查当前车是否是可接该任务的车中距离任务最近的一台
     * 距离相同时按robotId决胜
     * @param taskinfo 任务
     * @return 当前车是否是最近的车
     */
    fun isNearestRobotToTask(taskinfo: TaskInfo): Boolean {
        // Collects every robot that could take the task, this robot included if it qualifies.
        val robotlist = RobotLsmService.filter { robot ->
            robot.isAssignableForTask(taskinfo)
        }
        //只有本车可接时直接返回
        if (robotlist.size <= 1 && robotlist.firstOrNull() == this) {
            // This robot alone qualifies; an empty list goes on and ends with false, since no
            // minimum exists.
            return true
        }
        // Without taking points, distance cannot be measured, so any robot that asks wins.
        val pointlist = ITaskInfoDataService.instance().getTakingPointList(taskinfo)
        if (pointlist.isEmpty()) {
            //任务无取货点时直接返回true
            isNearestRobotToTask_log(this, "WARNING task=${taskinfo.taskId} pointlist.isEmpty")
            return true
        }
        //距离放大后加上robotId 距离相同时id小的优先
        val min = robotlist.minByOrNull { robot ->
            getRobotDistanceToTask(
                robot,
                taskinfo.taskId,
                pointlist
            ) * 1000000 + robot.robotId
        }
        // Scores each robot as distance × 1000000 + robotId, so equal distances go to the lower
        // id, e.g. 12.0 for ids 3 and 5 gives 12000003 against 12000005. Unreachable robots score
        // 99999.0, so they lose to any reachable one.
        isNearestRobotToTask_log(this, "nearest to ${taskinfo.taskId} is ${min?.robotId}")
        // Null when the list was empty, which also yields false.
        return min?.robotId == robotId
    }

    /**
     * 计算robot距离taskid的最近距离
     * 取货点多个时取最近
     * @return
     * pos为null 记录Log返回99999.0
     */
    private fun getRobotDistanceToTask(
        robot: SmartAgv2403,
        taskid: Long,
        pointlist: List<VTaskTakingPoint>
    ): Double {
        // Start time for the cost logged at the end.
        val now = Helpers.now()
        val scene = scenemodel()
        // A parking robot is measured from its current point when idle and from its next passing
        // point while driving; other chassis states give null. Other robots are measured from
        // pos().
        val pos: PointModel? = if (robot.isParking())
            robot.robotstate()?.run {
                if (chasStateFlag == ChasStateFlag.idle.code)
                    robot.pos()
                else if (chasStateFlag == ChasStateFlag.doing.code)
                    robot.nextPassingPoint()
                else null

            }
        else
            robot.pos()
        // Unknown position gives 99999.0, ranking the robot last.
        if (pos == null) {
            getRobotDistanceToTask_log(this, "return pos null, robot ${robot.robotId}")
            return 99999.0
        }
        val startpoint = pos
        // The heading rounded to whole degrees is used both for the search and for angle-weighted
        // path cost.
        val angle = robot.chasangle().roundToInt()
        // Distance is the cheapest path to any taking point; every search uses this robot's scene
        // model.
        val min = pointlist.minOfOrNull {
            val model: PointModel? = scene.pointOf(it.pointId)
            if (model == null) {
                getRobotDistanceToTask_log(this, "WARNING dst not found ${it.pointId}")
                99999.0
            } else {
                val path = scene.findShortestPath(
                    startpoint,
                    model,
                    angle,
                    0,
                    emptySet(),
                    robot.info.canSideMove()
                )
                if (null == path) {
                    getRobotDistanceToTask_log(
                        this,
                        "WARNING path not found, src=${startpoint.pointId} dst=${model.pointId} angle=${angle}"
                    )
                    // Unreachable taking points count as 99999.0 rather than being skipped.
                    99999.0
                } else
                    path.weightByAngle(angle.toDouble())
            }
        }
        // Only reached for an empty point list.
        val dst = min ?: run {
            getRobotDistanceToTask_log(this, "return pointlist.minOfOrNull is null, robot ${robot.robotId}")
            99999.0
        }
        getRobotDistanceToTask_log(
            this,
            "robotid=${robot.robotId} taskid=${taskid} dist=${
                DoubleExtension.format(
                    dst,
                    1
                )
            } cost=${Helpers.now() - now}"
        )
        return dst
    }


    /**
     * First reset step: ends the current task before paths are cleared.
     */
    fun beforeResetRobotStateThen_100_ClearTaskState() {
        toClearTaskState()
    }


    /**
     * 结束当前任务并清空路径和目标点
     */
    private fun toClearTaskState() {
        // Pops only the head of the stack that currenttask() came from; an outer task under an
        // inner one stays.
        raise("beforeClearTaskState")
        // The inner task is checked first because currenttask() prefers it.
        if (currenttask().isinnertask()) {
            innertaskstack.poll()?.run {
                toClearTaskState_log(this@SmartAgv2403, "end inner task $taskinfo")
            }
        } else {
            outertaskstack.poll()?.run {
                toClearTaskState_log(this@SmartAgv2403, "end outer task $taskinfo")
            }
        }
        // Path fields are cleared, but the passing point is left alone here.
        actualpathlist = emptyList()
        destpoint = PointModel.gEmptyPoint

        setPlannedPathList(emptyList())

        raise("afterClearTaskState")
    }


    /***
     * 清除TaskLogStore
     */
    fun afterBindingTaskThen_100_ClearTaskLogStore() {
        // Clears both log maps of the entry that tasklogs() and tasklogstore() pick for the
        // current task.
        afterBindingTaskThen_100_ClearTaskLogStore_log(this, "called")
        // A new binding starts without the deduplication keys of earlier tasks.
        tasklogs()?.clear()
        tasklogstore().clear()
    }

    /***
     * 发出任务绑定事件
     */
    fun afterBindingTaskThen_400_raisebindingevent() {
        // Announces the outer task just pushed.
        EventBusService.raise(AfterTaskBindingEvent(this, task()))
    }

    fun afterLoopStartThen_122100_toDetectOffline()
    {
        // Virtual robots and disposed robots are never marked offline.
        if (isDisposed()) return
        if ( info.isVirtualRobot() ) return //Virtual robot can not offline!

        // The first 30 seconds after creation are ignored so that a starting robot is not reported
        // before it connects.
        val startup_delay_nanos = TimeUnit.SECONDS.toNanos(30)
        if ( create_time_nanos + startup_delay_nanos > Helpers.nanos() ) return

        FunctionTracker.begin(this, "afterLoopStartThen_122100_toDetectOffline", 1658) {
            // An online report unmarks the robot and ends the check.
            if (RobotStateWatchService.isOnline(robotId))
            {
                offlinemarker.unmark()
                return
            }

            // The offline event fires once per offline period.
            if (offlinemarker.alreadymarked()) return //Already fire offline event

            // mark() returns false when another thread is already marking it.
            if ( !offlinemarker.mark() ) return //is another thread is deaing

            // Raises the offline event, then fails the current task through afterTaskFailed.
            EventBusService.raise(gRobotOfflineEvent)

            afterLoopStartThen_122100_toDetectOffline_log(this, "robot offline, task=${currenttask()}")
            raise("afterTaskFailed","$name offline")
        }
    }

    fun afterTaskEndThen_100_CreateTaskEndEvent()
    {
        // Only tasks with a positive id produce a TaskEndEvent.
        val task = currenttask()
        if ( task.taskId <= 0 ) return

        val e = TaskEndEvent(this, task)
        log("CreateTaskEndEvent", e.toString())
        EventBusService.raise(e)
    }

    /**
     * Second end step: pops the ended task and clears paths.
     */
    fun afterTaskEndThen_200_TryClearState()
    {
        log("TryClearState", "invoked")
        toClearTaskState()
    }

    fun afterLoopStartThen_123100_TryWatchTaskLog()
    {
        // Runs only with a current task and after the last command was acknowledged.
        if (isDisposed()) return
        if (currenttaskid() <= 0) return
        if (!isStateUpToDate()) return

        val robotstate = robotstate
        if (robotstate == null) return
        val state:RobotState = robotstate!!

        // One snapshot of the gate for the whole check.
        val gate = cmdGateState

        FunctionTracker.begin(this, "afterLoopStartThen_123100_TryWatchTaskLog", 1407) {
            //Check command done
            run {

                // First block: results reported through CommandResultWatchService for the last
                // sent command number.
                val tno = gate.lastCmdNO
                if (tno <= 0) return@run
                // Numbers already handled by the chassis or lift blocks are skipped.
                if (tno == lastcheckedchastaskno) return@run
                if (tno == lastcheckedlifttaskno) return@run

                // The matching log gets done or failed status; other logs are unchanged.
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
                // Second block: the chassis task number reported by the robot, handled once per
                // number.
                val chastaskno = state.chasTaskNo
                if (chastaskno == lastcheckedchastaskno) return@run
                val chastaskstate:String? = state.chasTaskState
                // Done marks the number as handled and its log done.
                if (chastaskstate == TaskStateFlag.done.code ) {
                    afterLoopStartThen_123100_TryWatchTaskLog_log(this, "chas $chastaskno done")
                    lastcheckedchastaskno = chastaskno
                    tasklogstore().first { it.taskNo == chastaskno }?.let { it.statusCode = TaskStatus.done.code }
                } else if (chastaskstate == TaskStateFlag.error.code) {
                    // The error text is used as a deduplication key; savetasklog returns false if
                    // it was already saved.
                    val info = gentasklog("chas $chastaskno failed")
                    afterLoopStartThen_123100_TryWatchTaskLog_log(this, info)
                    // The return leaves the whole method, so the lift block is also skipped this
                    // tick.
                    if ( !savetasklog(info) ) return //Save error
                    lastcheckedchastaskno = chastaskno
                    val failedlog = tasklogstore().first { it.taskNo == chastaskno }
                    if (failedlog == null) {
                        afterLoopStartThen_123100_TryWatchTaskLog_log(this, "WARNING chas task log $chastaskno not found")
                    } else {
                        // Keeps the robot's result code as the task error code.
                        mTaskErrorCode = failedlog.resultCode // TODO VALUABLE parser to errordesc
                        failedlog.statusCode = TaskStatus.failed.code
                        // Only non-zero result codes raise afterChasError, which writes the code
                        // to the task.
                        if ( failedlog.resultCode != 0 ) raise("afterChasError", failedlog.resultCode)
                        afterLoopStartThen_123100_TryWatchTaskLog_log(this, "failedlog=$failedlog")
                    }
                    // An error always fails the task, even when no matching log was found.
                    raise("afterTaskFailed", "chas task $chastaskno failed")
                }
            }


            run {
                // Third block: the same handling for the lift task number.
                val lifttaskno = state.liftTaskNo
                if (lifttaskno == lastcheckedlifttaskno) return@run
                val lifttaskstate:String? = state.liftTaskState
                if ( lifttaskstate == TaskStateFlag.done.code ) {
                    afterLoopStartThen_123100_TryWatchTaskLog_log(this, "lift $lifttaskno done")
                    lastcheckedlifttaskno = lifttaskno
                    tasklogstore().first { it.taskNo == lifttaskno }?.let { it.statusCode = TaskStatus.done.code }
                } else if ( lifttaskstate == TaskStateFlag.error.code ) {
                    // Lift errors use their own text, so they deduplicate apart from chassis
                    // errors.
                    val info = gentasklog("lift $lifttaskno failed")
                    afterLoopStartThen_123100_TryWatchTaskLog_log(this, info)
                    if ( !savetasklog(info) ) return //Save error
                    lastcheckedlifttaskno = lifttaskno
                    val failedlog = tasklogstore().first { it.taskNo == lifttaskno }
                    if (failedlog == null) {
                        afterLoopStartThen_123100_TryWatchTaskLog_log(this, "WARNING lift task log $lifttaskno not found")
                    } else {
                        mTaskErrorCode = failedlog.resultCode // TODO VALUABLE parser to errordesc
                        failedlog.statusCode = TaskStatus.failed.code
                        // Lift failures raise the same afterChasError event as chassis failures.
                        if ( failedlog.resultCode != 0 ) raise("afterChasError", failedlog.resultCode)
                        afterLoopStartThen_123100_TryWatchTaskLog_log(this, "failedlog=$failedlog")
                    }
                    // Fails the task with the lift's number in the cause.
                    raise("afterTaskFailed", "lift task $lifttaskno failed")
                }
            }
        }
    }

    fun afterTaskDoneThen_100_TryCreateSuccessTaskLog()
    {
        // The text built from the task id and done=true is a deduplication key, so the final log
        // is written once per task.
        val donelog = gentaskendlog(true)

        // Already saved for this task means done or cancel was handled, so nothing is written.
        if ( !savetasklog(donelog) ) return //Save error

        val taskLog = TaskLog()
        taskLog.robotId = robotId
        taskLog.taskId = currenttaskid()
        // Takes a fresh number from TaskSNService, apart from the robot command numbers.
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
        // Inner tasks have no task record to update.
        val task = currenttask()
        if ( task.isinnertask() ) return

        toUnlockTask(TaskStatus.done)
    }

    fun afterTaskDoneThen_300_RaiseTaskEnd()
    {
        // Raises afterTaskEnd only for a positive id; its steps raise TaskEndEvent and pop the
        // task.
        if (currenttaskid() > 0) raise("afterTaskEnd")
    }

    fun aftertaskcancelledthen_100_createcanceledtasklog(request: CancelDutyRequest)
    {
        // Uses the same key as the done log, so a task that already logged done gets no cancel
        // log, and the reverse.
        val donelog = gentaskendlog(true)

        // A cancel repeated for the same task stops here.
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
        afterTaskCancelledLog("tasklog=${taskLog}")
    }

    fun aftertaskcancelledthen_200_raisetaskcancelevent(request: CancelDutyRequest)
    {
        // Skipped when no task is current, e.g. when a cancel arrives after the stacks were
        // emptied.
        val task = currenttask()
        if ( task.isnotempty() ) {
            val e = BeforeTaskCancelEvent(this, task, request.caller)
            EventBusService.raise(e)
        }
    }

    fun aftertaskcancelledthen_300_unlocktask(request: CancelDutyRequest)
    {
        // Outer tasks only; writes canceled status and releases the task lock.
        toUnlockTask(TaskStatus.canceled)
    }

    fun aftertaskcancelledthen_400_raisetaskend(request: CancelDutyRequest)
    {
        // Ends the task so that toClearTaskState pops its entry.
        if (currenttaskid() > 0) raise("afterTaskEnd")
    }

    fun aftertaskfailedthen_100_raisetaskfailedevent(err: String)
    {
        afterTaskFailedLog("task=${currenttask()}, cause=$err")
        // Only announces the failure; clearing the task is left to listeners.
        val e = TaskFailedEvent(this, err)
        EventBusService.raise(e)
    }

    fun afterChasErrorThen_100_updatetaskerrcode(errcode: Int)
    {
        afterChasErrorLog("errcode=$errcode")
        // Runs asynchronously, and the current task id is read when the block runs, not when the
        // error was raised.
        Helpers.launch {
            TaskInfoService.updateErrorCode(this@SmartAgv2403.currenttaskid(), errcode)
        }
    }

    //filter path when planning
    fun filterLockedPathSet(): Set<Long>
    {
        // With Rule38 on, paths locked by other robots' directions come from the planning context;
        // otherwise the set starts empty.
        val lockedpathset = if ( Rule38PrelockingDirection.enabled(info.sceneId) ) {
            //filtering path mutex!
            val locker = mPlanningContext?.pathLimitationContext?.filterLockedPaths(pathuser) ?: emptySet()
            locker
        } else {
            emptySet()
        }

        // Listeners may add or replace paths.
        val e = BeforeFilteringLockedPathsEvent(this, lockedpathset)
        EventBusService.raise(e)

        return e.lockedpathset
    }

    fun setEmptyPath(goal: PointModel)
    {
        // The goal is kept as the destination even without a path.
        this.destpoint = goal
        setPlannedPathList(emptyList())
        this.actualpathlist = emptyList()
        internalSetPassingPoint(PointModel.gEmptyPoint, "setTargetPoint 1748")
        this.nextPassingPath = MergedPath.emptyPath
        // Rule38 records of this robot's paths are removed so that they no longer block others.
        if (Rule38PrelockingDirection.enabled(info.sceneId)) mPlanningContext?.pathLimitationContext?.removeByRobotId(robotId)
    }

    fun setTargetPoint(scene: SceneModel, pos: PointModel, dst: PointModel) {
        // Plans toward dst and sets the first passing point, letting rule listeners change the
        // goal, block paths or take over planning.
        setTargetPointLog("cur=$pos, dst=$dst")
        // Every call is recorded as a goal, even when it returns early below.
        goallogs.add(GoalLog(this.robotId, dst.pointId, Helpers.now()))

        // Already at the goal, or no goal: clears paths and keeps dst as the destination.
        if (pos.pointId == dst.pointId || dst.isEmpty()){
            setEmptyPath(dst)
            setTargetPointLog("return cur === dst || dst.isEmpty")
            return
        }
        val state = robotstate
        if (state == null){
            setTargetPointLog("return state null")
            return
        }

        // Listeners may replace the goal; newgoal holds the result.
        val goalevent1 = AfterSettingGoalEvent(this, dst)
        FunctionTracker.begin(this, "setTargetPoint", 1588, "goalevent robot=$robotId") {
            EventBusService.raise(goalevent1)
        }
        // Goal after the rule listeners.
        val goal = goalevent1.newgoal


        val obstacleevent = BeforeCollectingObstaclesEvent(this, goal)
        FunctionTracker.begin(this, "setTargetPoint", 1599, "obstacleevent robot=$robotId") {
            EventBusService.raise(obstacleevent)
        }
        // A cancelled obstacle event leaves the previous paths untouched.
        if (obstacleevent.cancelled) {
            setTargetPointLog("return obstacleevent.cancelled")
            return
        }
        // The obstacle listeners may change the goal again.
        val goal2 = obstacleevent.newgoal ?: goal

        // Disabled paths are the union of obstacle paths and Rule38-locked paths.
        val lockedpathset = filterLockedPathSet()
        val disabledPathSet = (obstacleevent.disabledpaths + lockedpathset).toMutableSet()

        // Copied for other readers of the last disabled set.
        lastLockedPaths = disabledPathSet.toList()
        // Cleared so that taskpriority uses the task's own priority until moveTo finds a plan.
        prioritylevel = TaskPriorityCode.invalid.code

        try {
            // An outer planner may take over; goalblocking tells it the goal itself is blocked.
            val outerPlannerEvent = BeforeQueryOuterPlannerEvent(this, pos, goal2, obstacleevent.goalblocking)
            EventBusService.raise(outerPlannerEvent)
            // 使用外部planner
            if (outerPlannerEvent.handled) {
                // Only the destination is set; paths and passing point are left to the outer
                // planner.
                destpoint = outerPlannerEvent.goal
                setTargetPointLog("BeforeQueryOuterPlannerEvent.handled=true msg=${outerPlannerEvent.message}")
                return
            }
            // The current task's priority becomes prioritylevel if planning succeeds.
            val defaultpriority = currenttask().priority
            // Default level allows a Rule22 second goal if planning fails.
            moveTo(obstacleevent, disabledPathSet, pos, scene, state, goal2, defaultpriority, GoalLevel.Default)
        } catch (e: Throwable) {
            setTargetPointLog("WARNING ${e.stackTraceToString()}")
        }
    }

    fun setTargetPath(pos: PointModel, dst: PointModel, pathList: PathListModel, avoidflag: Boolean = false, rule38flag: Boolean = true) {
        // Applies a plan: stores path lists, updates Rule38 records, then picks the first turning
        // point as the next passing point.
        setTargetPathLog("pos=${pos.pointId} dst=${dst.pointId} avoid=$avoidflag pl=${pathList.pointList.map { it.pointId }}")
        // A detour leaves destpoint and the planned list as they were.
        if (!avoidflag) {
            this.destpoint = dst
            this.setPlannedPathList(pathList.pathList)
        }

        // The applied list always changes, detour or not.
        this.actualpathlist = pathList.pathList
        // rule38flag lets a caller skip the path-limitation update.
        if (rule38flag) {
            if (Rule38PrelockingDirection.enabled(info.sceneId)) {
                mPlanningContext?.pathLimitationContext?.apply {
                    this.applyPathList(pathuser, this@SmartAgv2403.actualpathlist)
                }
            }
        }
        FunctionTracker.begin(this, "setTargetPath", 1677, "robot=$robotId"){
            try {
                // 合并相同角度的节点
                val mergedPathList = PointHelper.mergePathByAngle(pathList.pointList)
                // Paths whose segments all share an angle merge into one segment.
                if(mergedPathList.isEmpty()){
                    setTargetPathLog("return empty merged path")
                    return@begin
                }
                // 只保留角度有变化的拐点
                val keyPointList = PointHelper.getTurningPoints(mergedPathList)
                // Turning points are where the angle changes, e.g. a straight run A→B→C then a
                // turn at C keeps C.
                setTargetPathLog("turning points=${keyPointList.map { it.pointId }}")

                // The first turning point other than the current point; none means the plan leads
                // nowhere and the task fails.
                val nextp = keyPointList.firstOrNull { it.id != pos.id }
                if (nextp == null) {
                    setTargetPathLog("return failed keyPointList.firstOrNull")
                    raise("afterTaskFailed", "none path from $pos to $dst")
                    return@begin
                }
                // The merged segment ending at that point becomes the passing path.
                val keypath = mergedPathList.firstOrNull { it.last.pointId == nextp.pointId }
                if (keypath == null) {
                    setTargetPathLog("return first turning point is null")
                    return@begin
                }
                // Stored before internalSetPassingPoint so that it finds the point on this path
                // and keeps it.
                nextPassingPath = keypath
                val rawnextpoint = nextPassingPath.last
                // Its last point is the passing point.
                internalSetPassingPoint(rawnextpoint, "setTargetPath 1891")
                val event = AfterPlanningPassingPointEvent(this, pos, dst, nextPassingPath, rawnextpoint)

                EventBusService.raise(event)
                setTargetPathLog("passing point=$rawnextpoint")
                // Its step tryChasMove tries to start driving in the same tick.
                raise("afterSetPassingPoint")
            } catch (e: Throwable) {
                setTargetPathLog(e.stackTraceToString())
            }
        }
    }

    fun afterSetPassingPointThen_100_tryChasMove() {
        // Lets a new passing point start moving without waiting for the next tick.
        tryChasMove()
    }

    /**
     * True when the shortest path shape to dst could be locked on every layer; false with no
     * position or no path.
     */
    private fun lockableto(dst: PointModel): Boolean {
        val chasangle = chasangle()
        val currentPos = pos() ?: return false
        // Rounded heading, no disabled paths, side moves per robot ability.
        val pathlist = scenemodel().findShortestPath(currentPos, dst, chasangle.roundToInt(), 0, emptySet(), info.canSideMove())
        if (pathlist != null) {
            val hshapelist = CollisionService.shapebypath(info, currentPos, pathlist.pointList, chasangle)
            return collisionlockable(CompositeShape(hshapelist))
        }
        return false
    }

    /**
     * Shape of the stretch to nextPassingPoint; null with no passing point, no position or no
     * path.
     */
    fun passingshape() : IShape? {
        val chasangle = chasangle()
        val dst = nextPassingPoint
        if (dst.isEmpty()) {
            return null
        }
        val currentPos = pos() ?: return null
        // Recomputed on each call; isHigherBlocker uses it to test other robots.
        scenemodel().findShortestPath(currentPos, dst, chasangle.roundToInt(), 0, emptySet(), info.canSideMove())?.run {
            val shapelist = CollisionService.shapebypath(info, currentPos, pointList, chasangle)
            return CompositeShape(shapelist)
        }
        return null
    }

    /**
     * Lockable only if every layer allows it.
     */
    fun collisionlockable(shape: IShape) : Boolean {
        return CollisionLayers.entries.all {
            mCollisionManager.lockable(robotId, it.no, shape)
        }
    }
    /**
     * True if any layer's lock of this robot covers the shape.
     */
    fun collisionlocking(shape: IShape) : Boolean {
        return CollisionLayers.entries.any {
            mCollisionManager.locking(robotId, it.no, shape)
        }
    }
    /**
     * Blockers from all layers, flattened; a robot blocking on two layers appears twice.
     */
    fun collisiongetblockers(shape: IShape) : List<Long> {
        val blockrobots = CollisionLayers.entries.map {
            mCollisionManager.getblockers(robotId, it.no, shape)
        }.flatten()
        return blockrobots
    }
    /**
     * True when any layer's lock of this robot covers the point.
     */
    fun collisionlocking(x:Double, y:Double) : Boolean {
        return CollisionLayers.entries.any {
            mCollisionManager.locking(robotId, it.no, x, y)
        }
    }

    /**
     * Combines the shapes this robot holds across layers.
     */
    fun collisionshape(): IShape {
        val shapelayers = ArrayList<IShape>()

        for (layer in CollisionLayers.entries) {
            val sp = mCollisionManager.getLockingShape(robotId, layer.no)
            if (sp != null) shapelayers.add(sp)
        }

        // Empty, single or composite, so callers can test intersection directly.
        return when {
            shapelayers.isEmpty() -> IShape.Companion.empty
            shapelayers.size == 1 -> shapelayers.first()
            else -> CompositeShape(shapelayers)
        }
    }

    /**
     * Another robot whose held shapes cross the given shape and whose lowest layer number is not
     * above this robot's.
     */
    fun collisionhigherblocker(shape: IShape): SmartAgv2403? {
        return RobotLsmService.firstOrNull { it !== this && it.collisionshape().intersects(shape) && low().no >= it.low().no }
    }

    /**
     * The lowest collision layer on which this robot holds a locking shape; DefaultLayer when it
     * holds none.
     */
    fun low(): CollisionLayers {
        // Layers are tried in enum order, so the first with a held shape wins.
        return CollisionLayers.entries.firstOrNull { mCollisionManager.getLockingShape(robotId, it.no) != null }
            ?: CollisionLayers.DefaultLayer
    }

    //检查并预约到nextPassingPoint的路径：锁定成功就直接到dst点，否则尝试先到路径上可排队的passing点。
    private fun toLockPassingPoints(rotateshape: IShape? = null): Boolean {
        // Messages go through raise with this name rather than through log.
        fun _log(msg: Any) {
            raise("toLockPassingPoints", msg)
        }

        if (isDisposed()) {
            _log("return disposed")
            return false
        }

        // Reads the passing point once for the whole attempt.
        val dst = nextPassingPoint
        if (dst.isEmpty()) {
            _log("return mNextPoint.isEmpty")
            return false
        }

        val state = robotstate
        val scene = scenemodel()

        // Without a known position nothing can be locked.
        val pos = pos()
        if (pos == null) {
            _log("return null position")
            return false
        }

        // Already at the point counts as success.
        if (dst.isEmpty() || dst.pointId == pos.pointId) {
            _log("true dst.empty or dst==pos")
            return true
        }

        // Key from the position and destination at 3 decimals; the same key held means this
        // stretch is already reserved.
        val shapekey2dst = "path (${state.posX.format(3)},${state.posY.format(3)}) to (${dst.x.format(3)},${dst.y.format(3)})"

        // Default zone only; other layers are not compared.
        if (mCollisionManager.lockingkey(robotId, gDefaultZone) == shapekey2dst) {
            _log("already locking $shapekey2dst")
            return true
        } else {
            _log("pos=${pos.pointId} dst=${dst.pointId} rotate?=${rotateshape != null}")
        }

        //判断rule18 goal-escape.
        val filteredrules = Rule18MoveBeforeLockingForSpecialGoal.cachedlist.bysceneid(scene.info.sceneId)

        // Rule18: at a matching goal and position, the robot may move up behind a single robot
        // that is leaving the goal, without taking a lock.
        for (rule18 in filteredrules) {
            if (!rule18.isGoalMatches(dst.x, dst.y)) continue
            if (!rule18.isPositionMatches(pos.x, pos.y)) continue
            // Applies only when the goal has exactly one incoming and one outgoing path.
            if (dst.comingPathList.size == 1 && dst.leavingPathList.size == 1) {
                // Builds a path shape along the rule direction to find who blocks it.
                val threadshape = JtsShapeFactory.newpath(info, pos.x, pos.y, dst, rule18.dir.toDouble())
                val lockeragvlist = collisiongetblockers(JtsShape(threadshape))
                //只支持1对1 rule18!!!
                val friendchas = if (lockeragvlist.size == 1) RobotLsmService.firstOrNull { it.robotId == lockeragvlist.first() } else null
                // Exactly one blocker is required.
                if (friendchas != null) {
                    // Margin passed to isLeavingGoal; the friend must be moving and leaving beyond
                    // it.
                    val safedistance = 0.15
                    val ishasmove = friendchas.ismoving()
                    val isleaving = rule18.isLeavingGoal(friendchas, safedistance)

                    // Returns true without taking a lock; the robot drives behind the leaving one.
                    if (ishasmove && isleaving) {
                        _log("${rule18.ruleinfo?.rulename} ${rule18.name}")
                        return true
                    }
                }
            } else {
                // Logged and skipped for goals with other path counts.
                _log("return rule18 coming=${dst.comingPathList.size} leaving=${dst.leavingPathList.size}")
            }
        }

        //找一个有queuable passing的点，预约
        val passingpointlist = LinkedList(nextPassingPath.pointList)
        // Drops leading points equal to the current point.
        while (passingpointlist.peek()?.pointId == pos.pointId) passingpointlist.removeFirstOrNull()
        // Queueable points on the path, farthest first, so the robot gets as close as possible.
        val queueablepointlist = passingpointlist.reversed().filter { it.queueFlag }
        // Shape of the full stretch to the passing point.
        val pathshape = shape_by_path(dst)
        // The full stretch is tried first.
        if (mCollisionManager.lock(robotId, gDefaultZone, shapekey2dst, pathshape)) {
            _log("true locking $shapekey2dst")
            return true
        }

        // Then each queueable point from the far end; the first that locks becomes the passing
        // point.
        for (queueablepoint in queueablepointlist) {
            if (gotoNearPoint(state, queueablepoint, "queued")) return true
        }

        //锁定失败时，由事件处理方提供可选的passing点
        val event = AfterFailedLockingPassingPointEvent(this, pos, dst)
        // Listeners may offer a passing point outside the path.
        EventBusService.raise(event)
        // Tried like a queueable point, under the "optional" prefix.
        val optionalPassingPoint = event.optionalPassingPoint
        if (optionalPassingPoint != null) {
            if (gotoNearPoint(state, optionalPassingPoint, "optional")) return true
        }

        _log("return failed locking $shapekey2dst")
        return false
    }

    /**
     * Tries to reserve the stretch to passing and, on success, makes it the passing point.
     */
    fun gotoNearPoint(state: RobotState, passing: PointModel, prefix: String): Boolean {
        fun _log(msg: Any) {
            raise("gotoNearPoint", msg)
        }

        // The prefix keeps queued and optional keys distinct.
        val nearkey = prefix + " (${state.posX.format(3)},${state.posY.format(3)}) to (${passing.x.format(3)},${passing.y.format(3)})"
        // The same key already held only needs the passing point set again, which also refits the
        // passing path.
        if (mCollisionManager.lockingkey(robotId, gDefaultZone) == nearkey) {
            internalSetPassingPoint(passing, "gotoNearPoint 3007") //这里强制要求了setpassingpoint
            _log("true already locking $nearkey")
            return true
        }
        // The shape is built while nextPassingPoint still holds the original point.
        val nearshape = shape_by_path(passing)
        //锁定期间临时切换nextPassingPoint，失败时恢复
        val originPassingPoint = nextPassingPoint
        // Swapped just for the lock call and restored when it fails.
        nextPassingPoint = passing
        // On success internalSetPassingPoint sets the point properly and rebuilds the path if
        // needed.
        if (mCollisionManager.lock(robotId, gDefaultZone, nearkey, nearshape)) {
            internalSetPassingPoint(passing, "gotoNearPoint 3019")
            _log("true locking $nearkey")
            return true
        } else {
            // Restored so that a failed attempt leaves the original passing point.
            nextPassingPoint = originPassingPoint
        }
        return false
    }

    /**
     * Key text of task id and done flag; savetasklog uses it to deduplicate end logs.
     */
    fun gentaskendlog(done: Boolean): String {
        return OperationLogBuilder()
                .append("task", currenttask().taskId)
                .append("done", done)
                .build()
    }

    /**
     * Key text of task id and action; used for error deduplication.
     */
    fun gentasklog(action: String): String {
        return OperationLogBuilder()
                .append("task", currenttask().taskId)
                .append("action", action)
                .build()
    }

    //存在该log，且记录时间已过去durationMillis时返回true
    fun hastasklog(key: String, durationMillis: Long = 0L): Boolean {
        // Null when no entry or no key; e.g. saved at 1000 with durationMillis 500 gives true from
        // 1500 on.
        val old = tasklogs()?.get(key) ?: return false
        return old + durationMillis <= Helpers.now()
    }

    /**
     * Stores the key with the current time the first time and returns true; repeats return false.
     */
    fun savetasklog(it: String): Boolean {
        fun _log(msg: Any) {
            raise("savetasklog", msg)
        }

        // isTrue turns a nullable result into a plain boolean.
        return if (!Helpers.isTrue(tasklogs()?.has(it))) {
            _log(it)
            tasklogs()?.put(it, Helpers.now())
            true
        } else {
            false
        }
    }

    fun removeTaskLog(key: String) {
        tasklogs()?.remove(key)
    }

    /**
     * Shape for a planned path, optionally extended with static-rule "plus" shapes.
     */
    fun calcShapeByPathWithPlus(pos: PointModel, angle: Int, path: PathListModel, state: RobotState, plusflag: Boolean = true): IShape {
        // The heading rounded to whole degrees, e.g. 89.6 gives 90.
        val chasangle = state.chasOrientation.roundToInt()
        val it = CollisionService.shapebypath(info, pos, path.pointList, angle.toDouble())
        // A path angle that differs from the rounded heading adds a rotation circle at pos.
        val list = if (angle == chasangle) it else it + mCollisionManager.createCircleShape(pos.x, pos.y, info.minradius())
        val pathshape = CompositeShape(list)

        // Without plusflag the path and circle are returned alone.
        if (!plusflag) return pathshape

        // The first turning point of the path, used with the destination to pick rule shapes.
        val passing = PlanningService.firstturning(pos, path.pointList)
        // Uses the stored destination, not the path's last point.
        val pluslist = calcPlusLockingShapes(destPoint(), passing, pathshape)

        return if (pluslist.isEmpty()) pathshape else {
            val it2 = ArrayList<IShape>()
            it2.addAll(pathshape.children)
            it2.addAll(pluslist)
            CompositeShape(it2)
        }
    }

  /**
   * Rotates the chassis toward the passing path when its heading is off by more than maxAngleMiss
   * and the point allows rotation.
   */
  fun afterLoopStartThen_130300_tryChasRotate() {
    if (isDisposed()) {
      afterLoopStartLog(
        "return disposed")
      return
    }

    // Runs only when idle, with a passing point and path, in an unpaused real scene and with a
    // live task.
    FunctionTracker.begin(this, "afterLoopStartThen_130300_TryChasRotate", 2778) {
      // isChasIdle also requires the position lock and an acknowledged command.
      if (!isChasIdle()) return
      if (nextPassingPoint.isEmpty()) return
      if (nextPassingPath.isEmpty()) return
      if (info.sceneId <= 0) return
      if (scenepaused()) {
        afterLoopStartLog(
          "return scene paused")
        return
      }
      if(istaskbroken()) {
        afterLoopStartLog(
          "return task broken")
        return
      }
      // State is never null here since robotstate always holds an object.
      val state = robotstate ?: return

      val scene = scenemodel()
      val pos = pos() ?: return

      // Already at the passing point; nothing to rotate for.
      if (pos.pointId == nextPassingPoint.pointId) return

      // A navigation change is handled by tryChasMove first, through a localization command.
      if (pos.navigationFlag != nextPassingPoint.navigationFlag) {
        afterLoopStartLog(
          "return navigation changed")
        return
      }

      // Failures are logged and the tick continues.
      kotlin.runCatching {
        val pathanglef = PointHelper.normalize_degree_0to360(nextPassingPath.comingAngle())
        val pathangleb = PointHelper.normalize_degree_0to360(pathanglef + 180)
        val chasangle = PointHelper.normalize_degree_0to360(state.chasOrientation)
        // Which directions the passing path allows.
        var fw = nextPassingPath.isForwardAble()
        var bw = nextPassingPath.isBackwardAble()
        var side = nextPassingPath.isSideAble() && this.info.canSideMove()
        // 360 marks a direction that is not allowed, so it never wins a comparison.
        val deltaanglef = if(fw) absdeltaangle(pathanglef, chasangle) else 360.0
        val deltaangleb = if(bw) absdeltaangle(pathangleb, chasangle) else 360.0

        afterLoopStartLog(
          "pathanglef=${pathanglef}, pathanbleb=${pathangleb}, chasangle=${chasangle}, fw=${fw}, bw=${bw}, side=${side}, deltaanglef=${deltaanglef}, deltaangleb=${deltaangleb}")

        // Side moves aim for the nearer perpendicular; forward and backward pick the smaller turn.
        // E.g. path 0°, heading 170°, both allowed, miss 5: forward needs 170, backward 10, so it
        // turns to 180 in the ±180 range.
        val dstangle = if(side) {
          val d1 = absdeltaangle(pathanglef + 90, chasangle)
          val d2 = absdeltaangle(pathanglef - 90, chasangle)
          // Already close enough to a perpendicular; no rotation.
          if (Math.min(d1, d2) <= scene.info.maxAngleMiss) return
          afterLoopStartLog(
            "side, path=${pathanglef}, chas=${chasangle}, d1=${d1}, d2=${d2}")
          // Ties prefer path + 90.
          if (d1 <= d2)
            PointHelper.normalize_degree_180(pathanglef + 90)
          else
            PointHelper.normalize_degree_180(pathanglef - 90)
        } else if(deltaanglef < 360 && deltaanglef <= deltaangleb) {
          // Already aligned forward within the allowed miss.
          if (deltaanglef <= scene.info.maxAngleMiss) return
          afterLoopStartLog(
            "forward, path=${pathanglef}, chas=${chasangle}")
          PointHelper.normalize_degree_180(pathanglef)
        } else if(deltaangleb < 360 && deltaangleb <= deltaanglef) {
          // Already aligned backward within the allowed miss.
          if (deltaangleb <= scene.info.maxAngleMiss) return
          afterLoopStartLog(
            "backward, path=${pathangleb}, chas=${chasangle}")
          PointHelper.normalize_degree_180(pathangleb)
        } else {
          // No allowed direction; logged only.
          afterLoopStartLog(
            "return invalid path ${nextPassingPath.pointList.map { p-> p.pointId }}")
          return
        }
        // Points without the rotate flag never rotate here.
        if (!pos.rotateFlag) {
          afterLoopStartLog(
            "return pos.rotateFlag false")
          return
        }
        // Logged only; rotation still proceeds.
        if (pos.leavingPathList.size == 1 || nextPassingPoint.comingPathList.size == 1) {
          afterLoopStartLog(
            "rotate on oneway road")
        }
        // Rotation needs its own lock and an acknowledged state.
        tryRotateNow(dstangle)
      }.onFailure {
        afterLoopStartLog(
          it.message
        )
        afterLoopStartLog(
          it.stackTraceToString()
        )
      }
    }

  }

  /**
   * 尝试车体转到目标角
   */
  fun tryRotateNow(angle: Double) {
    // Without a position there is no point to rotate on.
    val pos = pos() ?: run {
      tryRotateNowLog(
        "return pos null")
      return
    }

    val state = robotstate() ?: run {
      tryRotateNowLog(
        "return state null")
      return
    }


    // Waits for the last command to be acknowledged.
    if (!isStateUpToDate()) {
      tryRotateNowLog(
        "return !state.uptodate")
      return
    }
    // Listeners may cancel or set whether the tray turns too; the empty-stack flag is passed to
    // them.
    val event = BeforeChasRotateEvent(this, pos, angle, robotstate.isStackEmpty())
    EventBusService.raise(event)
    if (event.cancelled) {
      tryRotateNowLog(
        "return BeforeChasRotateEvent.cancelled")
      return
    }

    //防碰锁
    val radius = info.minradius()
    // Circle of the robot's minimum radius at the current position, enough for a turn in place.
    val shape = mCollisionManager.createCircleShape(state.posX, state.posY, radius)
    val shapekey = "circle(${state.posX.format(3)}, ${state.posY.format(3)}, ${radius.format(3)})"
    // The key rounds to 3 decimals; a circle already held is not locked again.
    if (mCollisionManager.lockingkey(robotId, gDefaultZone) != shapekey) {
      if (!mCollisionManager.lock(robotId, gDefaultZone, shapekey, shape)) {
        // On failure the blockers are recorded and announced, and no command is sent.
        val blockers = collisiongetblockers(shape)
        blockerset.update(blockers)
        EventBusService.raise(AfterFailedLockingCirclePointEvent(this, pos, shapekey, shape, blockers))
        tryRotateNowLog(
          "return failed locking ${shapekey}")
        return
      } else blockerset.clear()
    }

    // Angle in the ±180 range; radar on is 1, off is 0; a fresh command number.
    val cmd = ChasRotateCmd(
      event.withTray,
      PointHelper.normalize_degree_180(angle),
      if(pos.radaron()) 1 else 0,
      inccmdno())

    tryRotateNowLog(
      "cmd=$cmd")

    toSendRcsCmd(cmd)
  }

  /**
   * Thin wrapper so that local calls read short.
   */
  private fun absdeltaangle(angle1: Double, angle2: Double): Double {
    return PointHelper.absdeltaangle(angle1, angle2)
  }

  /**
   * A paused scene stops rotations, moves and binding.
   */
  fun scenepaused(): Boolean {
    return scenemodel().info.pauseFlag
  }

  /**
   * Loop step that tries to drive each tick.
   */
  fun afterLoopStartThen_130400_tryChasMove() {
    tryChasMove()
  }

    /**
     * Sends a move command toward the passing point when the heading fits a direction the path
     * allows; otherwise waits for rotation or raises an angle error.
     */
    fun tryChasMove() {
        if (isDisposed()) {
            tryChasMoveLog(this, "return disposed")
            return
        }

        FunctionTracker.begin(this, "afterLoopStartThen_130400_TryChasMove", 2912) {
            // Robots without a scene never move.
            if (info.sceneId <= 0L) {
                tryChasMoveLog(this, "return sceneId <= 0L")
                return
            }

            // Also requires the position lock and an acknowledged command.
            if (!isChasIdle()) {
                return
            }

            if (scenepaused()) {
                tryChasMoveLog(this, "return scene paused")
                return
            }

            // Nothing to drive to.
            if (nextPassingPoint.isEmpty()) {
                tryChasMoveLog(this, "return mNextPoint.isEmpty")
                return
            }

            // The task was ended elsewhere; stop driving.
            if (istaskbroken()) {
                tryChasMoveLog(this, "return task broken")
                return
            }

            // Any exception fails the task.
            runCatching {
                val state = robotstate
                if (state == null) {
                    tryChasMoveLog(this, "WARNING robot state null")
                    return@runCatching
                }

                val m = state
                val scene = scenemodel()

                val pos: PointModel = this.pos() ?: run {
                    tryChasMoveLog(this, "WARNING position null")
                    return@runCatching
                }

                // Reaching the passing point clears it, and planning sets the next one.
                if (pos.pointId == nextPassingPoint.pointId) {
                    internalSetPassingPoint(PointModel.gEmptyPoint, "tryChasMove 3224")
                    tryChasMoveLog(this, "return pos == mNextPoint")
                    return
                }

                // Paths of the current passing segment.
                val pathlist = nextPassingPath.pathList
                if (pathlist.isEmpty()) {
                    // The shared empty path object means nothing was set; any other empty path
                    // clears the point.
                    if (nextPassingPath !== MergedPath.emptyPath) {
                        internalSetPassingPoint(PointModel.gEmptyPoint, "tryChasMove 3231")
                    }
                    tryChasMoveLog(this, "return nextpassingpath.pathList.isEmpty")
                    return
                }

                // The segment must start where the robot stands.
                if (pathlist.first().src.pointId != pos.pointId) {
                    tryChasMoveLog(this, "WARNING path.first.src != pos")
                    return
                }

                // And must end at the passing point.
                if (pathlist.last().dst.pointId != nextPassingPoint.pointId) {
                    tryChasMoveLog(this, "WARNING path.last.dst != passing_point")
                    return
                }

                // Angle of the first path.
                val pathanglef = pathlist.first().comingAngle()    //当前位置到目标点角度
                val pathangleb = PointHelper.normalize_degree_0to360(pathanglef + 180) //当前位置到目标点的相反角度
                val chasangle = PointHelper.normalize_degree_0to360(m.chasOrientation)  //底盘朝向

                tryChasMoveLog(this, 
                    mapOf(
                        "pos" to pos.pointId,
                        "path.from" to nextPassingPath.first.pointId,
                        "path.to" to nextPassingPath.last.pointId,
                        "pl" to nextPassingPath.pathList.size,

                        "fw?" to nextPassingPath.isForwardAble(),
                        "bw?" to nextPassingPath.isBackwardAble(),

                        "pathanglef" to pathanglef.format(1),
                        "pathangleb" to pathangleb.format(1),
                        "chasangle" to chasangle.format(1),
                    )
                )

                //需要切换导航算法
                if (pos.navigationFlag != nextPassingPoint.navigationFlag) {
                    // The first command switches localization at the passing point; the move
                    // follows on a later tick.
                    val mode = NavigationFlag.of(nextPassingPoint.navigationFlag)
                    // Uses the passing point position and the current heading.
                    val cmd = LocalizationModeCmd(
                        mode.name,
                        nextPassingPoint.x,
                        nextPassingPoint.y,
                        m.chasOrientation,
                        inccmdno(),
                    )
                    toSendRcsCmd(cmd)
                    tryChasMoveLog(this, "switch navigation ${mode.name}")
                    // Returns so that the mode switch is acknowledged first.
                    return
                }

                //正向移动
                if (nextPassingPath.isForwardAble() && absdeltaangle(
                        pathanglef,
                        chasangle
                    ) <= scene.info.maxAngleMiss
                ) {
                    // All three direction branches call the same helper, which lets newMovingCmd
                    // pick the move kind.
                    tryChasMoveDoAgvMove(this, pos, this)
                }
                //反向移动
                else if (nextPassingPath.isBackwardAble() && absdeltaangle(
                        pathangleb,
                        chasangle
                    ) <= scene.info.maxAngleMiss
                ) {
                    // Backward when the reversed path angle fits.
                    tryChasMoveDoAgvMove(this, pos, this)
                }
                //横移
                else if (nextPassingPath.isSideAble() && info.canSideMove() && abs(absdeltaangle(
                        pathanglef,
                        chasangle
                    ) - 90) <= scene.info.maxAngleMiss
                ) {
                    // Side move when the angle differs by about 90, e.g. path 0, heading 92 and
                    // miss 5 gives |92 − 90| = 2.
                    tryChasMoveDoAgvMove(this, pos, this)
                }
                else if (pos.rotateFlag) {
                    // A rotatable point waits for tryChasRotate.
                    tryChasMoveLog(this, "return angle not match")
                }
                //程序异常，直接报警，不移动
                else {
                    tryChasMoveLog(this, "WARNING angle error")
                    // Not rotatable and not aligned: an alert, no movement.
                    EventBusService.raise(AgvAngleErrorEvent(robotId))
                }
            }.onFailure { e ->
                tryChasMoveLog(this, e.message)
                tryChasMoveLog(this, e.stackTraceToString())
                raise("afterTaskFailed", "exception occurs")
            }
        }
    }

    /**
     * Default radar mode from the point pair and the robot's radar length; listeners may change
     * both.
     */
    fun getRadarMode(src: PointModel, dst: PointModel): Pair<Int, Double> {
        //创建雷达避障事件
        val event1 = BeforeComputeRadarModeEvent(
            this,
            src,
            dst,
            PointHelper.getObstacleMode(src, dst),
            info.radarLength
        )

        // The event carries the chosen mode and stop area length back.
        EventBusService.raise(event1)

        //使用事件返回的雷达模式
        return Pair(event1.radarMode, event1.stopAreaLength)
    }

    /**
     * Builds the move command for the stretch from src to dst on pathList. Example: paths [A→B,
     * B→C, C→D] with src B and dst C gives i0 1 and i1 1, so only B→C.
     */
    fun newMovingCmd(
        src: PointModel,
        dst: PointModel,
        pathList: List<PathModel>,
    ): IRcsCmd? {
        //通过角度取前进后退或者横向运动的值
        val path= pathList.first()
        // a1, a2 and da are only logged.
        val a1 = path.comingAngle()
        val a2 = chasangle()
        // The absolute angle difference, for the log only.
        val da = abs(PointHelper.getInterAngle(a1, a2))
        // The move kind comes from the first path and the heading alone.
        val kind= PointHelper.moveKindOf(path, a2, scenemodel().info.maxAngleMiss)

        //计算起始点在巡航路径的序号
        val i0 = pathList.indexOfLast { it.src.pointId == src.pointId }
        // The first path ending at dst; before the start index means an invalid order.
        val i1 = pathList.indexOfFirst { it.dst.pointId == dst.pointId }

        // Missing src or dst before src returns null.
        if (i0 < 0 || i1 < i0) {
            newMovingCmdLog(this, "WARNING invalid path list: src.index=$i0, dst.index=$i1")
            return null
        }

        // Inclusive slice from start to end path.
        val pl = pathList.subList(i0, i1 + 1)

        // Slowest path on the stretch, clamped to [0.1, maxSpeed / 1000]; e.g. maxSpeed 1500 and
        // slowest path 2.0 gives 1.5. With maxSpeed under 100 the range is empty and coerceIn
        // throws, which tryChasMove catches as a failure.
        val speed = pl.minOf { it.maxSpeedMPS }.coerceIn(0.1, (info.maxSpeed.toDouble() / 1000))

        // Listeners may change the speed; the command uses event2.speed.
        val event2 = BeforeApplyMovingSpeedEvent(this, src, dst, pl, speed)

        EventBusService.raise(event2)

        // Any curved path attaches the curve list to the command.
        val curveflag = pl.any { it.curved() }

        // Radar mode and stop length after listeners.
        val (radarMode, stopAreaLength) = getRadarMode(src, dst)

        //创建命令
        return when (kind) {
            // Each kind builds its own command class with the same fields.
            MoveKind.forward -> {
                ChasForwardCmd(
                    dst.x,
                    dst.y,
                    event2.speed,
                    radarMode,
                    inccmdno(),
                    stopAreaLength,
                ).also {
                    if (curveflag) {
                        it.curveList = pl.map( PathModel::toCurvePath )
                    }
                }
            }
            MoveKind.backward -> {
                ChasBackwardCmd(
                    dst.x,
                    dst.y,
                    event2.speed,
                    radarMode,
                    inccmdno(),
                    stopAreaLength,
                ).also {
                    if (curveflag) {
                        it.curveList = pl.map( PathModel::toCurvePath )
                    }
                }
            }
            MoveKind.sideForward -> {
                SideForwardCmd(
                    dst.x,
                    dst.y,
                    event2.speed,
                    radarMode,
                    inccmdno(),
                    stopAreaLength,
                ).also {
                    if (curveflag) {
                        it.curveList = pl.map( PathModel::toCurvePath )
                    }
                }
            }
            MoveKind.sideBackward -> {
                SideBackwardCmd(
                    dst.x,
                    dst.y,
                    event2.speed,
                    radarMode,
                    inccmdno(),
                    stopAreaLength,
                ).also {
                    if (curveflag) {
                        it.curveList = pl.map( PathModel::toCurvePath )
                    }
                }
            }
            // No move kind fits the heading; nothing is sent.
            MoveKind.none -> {
                newMovingCmdLog(this, "WARNING a1=${a1.format(1)} a2=${a2.format(1)} da=${da.format(1)} side=${path.sideMove()} kind=$kind")
                null
            }
        }
    }

    /**
     * Kept for older callers; it is the same as newMovingCmd.
     */
    @Deprecated("use newMovingCmd", replaceWith = ReplaceWith("newMovingCmd(src, dst, pathList)"))
    fun newForwardBackwardCmd(
        src: PointModel,
        dst: PointModel,
        pathList: List<PathModel>,
    ): IRcsCmd? {
        return newMovingCmd(src, dst, pathList)
    }

    /**
     * Final gate before a command goes out: VDA side moves and vetoed commands are dropped.
     */
    fun toSendRcsCmd(cmd: IRcsCmd, opstring: String? = null) {
        // VDA vehicles cannot side move, so such commands are dropped.
        if (info.vdaEnabled && (cmd is SideForwardCmd || cmd is SideBackwardCmd)) {
            toSendRcsCmdLog(this, "WARNING side move cmd blocked, vda side move not supported cmd=$cmd")
            return
        }
        // Listeners may cancel with a reason.
        val e = BeforeRobotCommandEvent(this, cmd)
        EventBusService.raise(e)
        if (e.cancelled) {
            toSendRcsCmdLog(this, "WARNING BeforeRobotCommandEvent.cancelled reason=${e.reason} cmd=$cmd")
            return
        }
        // Logs task, command number and a short state.
        toSendRcsCmdLog(this, "robotid=${robotId}, taskid=${currenttaskid()}, taskno=${cmd.taskNo}, state=${robotstate.toStringShort()} $cmd oplog=$opstring")
        // beforeSendCmd steps record the log and gate, raise BeforeSendingRcscmdEvent and store
        // the start pose, all before the actual send.
        raise("beforeSendCmd",cmd,opstring)
        // The gate was updated first, so isStateUpToDate already waits for this command.
        RobotControlService.send(robotId, cmd)
    }

    /**
     * Sends a move command after BeforeChasMovingEvent, which may cancel it or change its radar
     * mode.
     */
    fun toMoveForwardBackward(dst: PointModel, cmd: IRcsCmd): Boolean {
        val e = BeforeChasMovingEvent(this, dst, cmd)
        EventBusService.raise(e)
        // A cancel clears the passing point so that planning runs again.
        if (e.cancelled) {
            internalSetPassingPoint(PointModel.gEmptyPoint, "beforeChasMoveEvent.cancelled")
            toMoveForwardBackwardLog(this, "WARNING BeforeChasMovingEvent.cancelled")
            return false
        } else if (AgvRadarMode.codeList().contains(e.radarmode)) {
            when (cmd) {
                is ChasForwardCmd -> {
                    cmd.mode = e.radarmode
                }
                is ChasBackwardCmd -> {
                    cmd.mode = e.radarmode
                }
                is SideForwardCmd -> {
                    cmd.mode = e.radarmode
                }
                is SideBackwardCmd -> {
                    cmd.mode = e.radarmode
                }
                else -> {
                    toMoveForwardBackwardLog(this, "WARNING invalid moving cmd")
                    return false
                }
            }
        } else if (!e.radarflag) {
            // Radar turned off by a listener sets mode 0.
            when (cmd) {
                is ChasForwardCmd -> {
                    cmd.mode = 0
                }
                is ChasBackwardCmd -> {
                    cmd.mode = 0
                }
                is SideForwardCmd -> {
                    cmd.mode = 0
                }
                is SideBackwardCmd -> {
                    cmd.mode = 0
                }
                else -> {
                    toMoveForwardBackwardLog(this, "WARNING invalid moving cmd")
                    return false
                }
            }
        }
        // Otherwise the command keeps the mode newMovingCmd chose.
        toSendRcsCmd(cmd)
        toMoveForwardBackwardLog(this, "cmd=$cmd")
        return true
    }

    /**
     * First send step: history, processing log and gate, all before the send.
     */
    fun beforeSendCmdThen_100_toCreateCmdLog(cmd: IRcsCmd, oplog: String?) {
        // The state is cloned so that the history keeps the pose at send time.
        chascmdlog.push(RCSCmdLog(cmd, robotstate.clone(), currenttaskid()))
        // Processing log keyed by the command number, which TryWatchTaskLog later marks done or
        // failed.
        TaskLog().also {
            it.robotId = robotId
            it.taskId = currenttaskid()
            it.taskNo = cmd.taskNo
            it.cmd = cmd.toString()
            it.statusCode = TaskStatus.processing.code
            it.resultCode = 0
            it.parentId = currenttaskid()
            it.finalFlag = false
            tasklogstore().save(it)
            EventBusService.raise(TaskLogCreatedEvent(it))
        }
        // Gate becomes this command's number and the current nanos.
        cmdGateState = CmdGateState(cmd.taskNo, Helpers.nanos())
        beforeSendCmdThen100ToCreateCmdLog(this, "cmd=$cmd")
    }

    fun beforeSendCmdThen_200_raisebeforesendingcmdevent(cmd: IRcsCmd, oplog: String?) {
        EventBusService.raise(BeforeSendingRcscmdEvent(this, cmd, oplog))
    }

    /**
     * Stores the start pose and time for moves and rotations.
     */
    fun beforeSendCmdThen_300_updatefrompostime(cmd: IRcsCmd, oplog: String?) {
        // Without a position nothing is stored.
        val pos = pos() ?: return
        when (val cmd = cmd) {
            is ChasForwardCmd -> {
                frompos = pos
                frompostime = Helpers.now()
                fromangle = PointHelper.getP2PAngle(pos.x, pos.y, cmd.dstX, cmd.dstY)
            }
            is ChasBackwardCmd -> {
                frompos = pos
                frompostime = Helpers.now()
                fromangle = PointHelper.getP2PAngle(pos.x, pos.y, cmd.dstX, cmd.dstY)
            }
            is SideForwardCmd -> {
                frompos = pos
                frompostime = Helpers.now()
                fromangle = PointHelper.getP2PAngle(pos.x, pos.y, cmd.dstX, cmd.dstY)
            }
            is SideBackwardCmd -> {
                frompos = pos
                frompostime = Helpers.now()
                fromangle = PointHelper.getP2PAngle(pos.x, pos.y, cmd.dstX, cmd.dstY)
            }
            is ChasRotateCmd -> {
                // Rotations keep the previous fromangle, since the robot does not change place.
                frompos = pos
                frompostime = Helpers.now()
            }
        }
    }

    /**
     * Slowest path between two points, capped by the robot's own limit; e.g. robot 1200 and paths
     * 1.5 and 0.8 gives 0.8. No paths gives the robot limit, 1.2.
     */
    private fun getMaxSpeedLimit(
        scene: SceneModel,
        x1: Double,
        y1: Double,
        x2: Double,
        y2: Double,
    ): Double {
        // maxSpeed is divided by 1000 to compare with the path speeds.
        val robotlimit = info.maxSpeed.toDouble() / 1000f
        val pathlist = SceneHelper.getInterPathList(scene, x1, y1, x2, y2)
        // With no paths between the points the robot limit applies.
        if (pathlist.isEmpty()) {
            //found not any model in map data
            return robotlimit
        }
        // The slowest path sets the limit.
        val limit = pathlist.minOf { it.maxSpeedMPS }

        return limit.coerceAtMost(robotlimit)
    }

    /**
     * A step for the given task kind may drive only when every check passes, ending with the
     * costlier isChasIdle and the broken-task check.
     */
    fun isReadyForChas(taskModelCode: TaskModelCode): Boolean {
        if (isDisposed()) {
            return false
        } else if (info.sceneId <= 0) {
            return false
        } else if (currenttaskid() <= 0) {
            return false
        } else if (currenttask().modelCode != taskModelCode.code) {
            return false
        } else if (scenepaused()) {
            return false
        } else if (!dutyflag.orderable && !allowsNonOrderableDuty(taskModelCode))//排除部分询问状态任务，询问状态行驶中不分配任务
            // Non-orderable duty flags allow only some kinds.
            return false
        else if (!isChasIdle()) {
            return false
        } else if (istaskbroken()) {
            return false
        }
        return true
    }

    /**
     * Same checks as isReadyForChas, using lift idleness.
     */
    fun isReadyForLift(taskModelCode: TaskModelCode): Boolean {
        if (isDisposed()) {
            return false
        } else if (info.sceneId <= 0) {
            return false
        } else if (currenttaskid() <= 0) {
            return false
        } else if (currenttask().modelCode != taskModelCode.code) {
            return false
        } else if (scenepaused()) {
            return false
        } else if (!dutyflag.orderable && !allowsNonOrderableDuty(taskModelCode))//排除部分询问状态任务，询问状态行驶中不分配任务
            return false
        else if (!isLiftIdle()) {
            return false
        } else if (istaskbroken()) {
            return false
        }

        return true
    }
    /**
     * 询问状态可以接收的车辆任务
     */
    private fun allowsNonOrderableDuty(taskModelCode: TaskModelCode): Boolean {
        // Kinds marked respected always pass.
        if (taskModelCode.respectedflag) {
            return true
        }
        // Otherwise only NOTICED robots get the listed kinds.
        if (dutyflag != RobotDutyFlag.NOTICED) {
            return false
        }

        // These five kinds may run under NOTICED.
        return when (taskModelCode) {
            TaskModelCode.charging,
            TaskModelCode.batteryreplacing,
            TaskModelCode.parking,
            TaskModelCode.manualnavigate,
            TaskModelCode.batchpicking,


                -> true
            else -> false
        }
    }

    fun notreadyforchas(taskModelCode: TaskModelCode): Boolean {
        return !isReadyForChas(taskModelCode)
    }

    fun notreadyforlift(taskModelCode: TaskModelCode): Boolean {
        return !isReadyForLift(taskModelCode)
    }

    /**
     * Checks whether the robot may take a new task: online, nothing pending, UTILIZED or NOTICED,
     * not reboot-locked, idle or parking, and any current task is a parking one.
     */
    fun isReadyForNewTask(): Boolean {
        if (isDisposed()) {
            isReadyForNewTaskLog(this, "return disposed")
            return false
        }
        if (isOffline()) {
            isReadyForNewTaskLog(this, "return offline")
            return false
        }
        // Pending tasks would be pushed this tick; binding waits.
        if (pendingtasklist.isNotEmpty()) {
            isReadyForNewTaskLog(this, "return pendingtasklist.isNotEmpty")
            return false
        }
        if (info.sceneId <= 0) {
            isReadyForNewTaskLog(this, "return sceneid <= 0")
            return false
        }
        // Maintenance draining stops new tasks.
        if (dutyflag == RobotDutyFlag.UTILIZED && info.maintenanceFlag) {
            isReadyForNewTaskLog(this, "return maintenance draining")
            return false
        }
        // Only UTILIZED or NOTICED take tasks.
        if (dutyflag != RobotDutyFlag.UTILIZED && dutyflag != RobotDutyFlag.NOTICED) {
            isReadyForNewTaskLog(this, "return dutyflag=$dutyflag")
            return false
        }
        // Locked during an automatic reboot.
        if (Rule117AutoRebootIPCService.isRebootLocked(robotId)) {
            return false
        }

        // A parking robot may be busy and still take a task.
        if (!isChasIdle() && !isParking()) {
            isReadyForNewTaskLog(this, "return !idle && !parking")
            return false
        }

        val task = currenttask()
        // A current task with an empty, null or parking model does not block a new binding.
        if (task.isnotempty() && task.modelCode !in listOf(null,"", TaskModelCode.parking.code)) {
            isReadyForNewTaskLog(this, "return task.model !in ${listOf(null, "", TaskModelCode.parking.code)}")
            return false
        }

        return true
    }

    /**
     * Parking means online, UTILIZED and holding a parking task.
     */
    fun isParking(): Boolean {
        if (isDisposed()) {
            return false
        }
        if (isOffline()) {
            return false
        }
        // Other duty flags never count as parking.
        if (dutyflag != RobotDutyFlag.UTILIZED) {
            return false
        }
        val task = currenttask()
        if (task.modelCode != TaskModelCode.parking.code) {
            return false
        }
        //!!!not check faultstatus
        return true
    }

    /**
     * Null removes the forced priority.
     */
    fun forcepriority(p: ForcedPriority?) {
        forcedpriority = p
    }

    /**
     * An invalid forced priority is cleared on read.
     */
    fun forcedpriority(): ForcedPriority? {
        val value = forcedpriority
        if (value != null) {
            // fnvalidate decides whether it still applies.
            if (value.fnvalidate()) {
                return value
            } else {
                //cleanup
                forcedpriority = null
            }
        }
        return null
    }

    /**
     * Reads the field directly, so an expired value is still reported.
     */
    fun forcedprioritykey(): String? {
        return forcedpriority?.key
    }

    /**
     * Same as taskpriority; kept as the name the scheduler uses.
     */
    fun priority(): String {
        return taskpriority()
    }

    /**
     * 优先级字符串：分区优先级.距离优先级.任务优先级；有强制优先级时直接返回其代码
     */
    fun taskpriority(): String {
        //工单强制的全局优先级
        val forcedpriority = forcedpriority()
        // A forced priority replaces the whole string.
        if (forcedpriority != null) {
            return forcedpriority.code
        }
        // Current task, inner first.
        val t = currenttask()

        // prioritylevel from the last successful plan; invalid falls back to the task priority.
        val pr = TaskPriorityCode.of(prioritylevel)
        // Falls back to the task's own priority.
        val prioritycode = if (pr == TaskPriorityCode.invalid) {
            t.priority
        } else {
            pr.code
        }
        // No task gives "9.0".
        val taskpriority = if (t.taskId == (0).toLong()) {
            "9.0"
        } else {
            ChasPriority(prioritycode, t.taskId).toString()
        }
        //全图分区优先
        val rulelist = Rule34ZonePriority.cachedlist.bysceneid(info.sceneId)
        // Position for zone matching.
        val px = posx()
        val py = posy()
        // The first rule with a matching zone item sets the value.
        var defP: Int? = null
        // Rule order decides which zone wins.
        for (rule in rulelist) {
            // Null items are skipped.
            val matchedZoneItem = rule.items.firstOrNull { it?.isZoneMatches(px, py) ?: false }
            if (matchedZoneItem != null) {
                defP = matchedZoneItem.of(px, py)
                break
            }
        }
        // No matching zone gives the default priority.
        val p = defP ?: Rule34ZonePriority.DEFAULT_ZONE_PRIORITY
        //扩展优先级考量因素：分区，距离
        val e = BeforeApplyZonePriorityEvent(this, p)
        // Listeners may change the zone priority.
        EventBusService.raise(e)
        val zonepriority = e.priority

        //距离终点
        val dstPriority =RobotHelper.getPriorityByDistance(mSceneModel,posx(), posy(), destpoint)

        // Zone padded to 3 digits so that string comparison works, e.g. 7 gives "007" and sorts
        // before "012"; then distance, then task part.
        return "${zonepriority.toString().padStart(3, '0')}.$dstPriority.$taskpriority"
    }

    /**
     * Static-rule shapes for the goal and first passing point.
     */
    fun calcPlusLockingShapes(goal: PointModel, passing: PointModel, shape: IShape): List<IShape>
    {
        // Only the shapes are kept.
        return StaticRulesPlanningService.calcPlusLockingShapes(this, goal, passing, shape).map { 
            it.shape
         }
    }

    fun nextPassingPoint(): PointModel { 
        return nextPassingPoint 
    } 
    fun nextPassingPath(): MergedPath { 
        return nextPassingPath 
    }
    fun destPointID(): Long { 
        return destpoint.pointId 
    }
    fun destPoint(): PointModel { 
        return destpoint 
    } 
    /**
     * Always false.
     */
    fun isAvoiding(): Boolean {
        return false
     }

    /**
     * Pose text for logs at 3 decimals.
     */
    fun statestring(): String {
        return "x=${robotstate?.posX?.format(3)},y=${robotstate?.posY?.format(3)},a=${robotstate?.chasOrientation?.format(3)}"
    }

    /**
     * Newest command of any type.
     */
    fun lastchascmd(): RCSCmdLog? = chascmdlog.lastOrNull { true }

    /**
     * Newest movement command, soft stops included.
     */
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

    /**
     * True when the robot has not yet received the last command sent; 0 means none sent.
     */
    fun hasPendingChasCmd(): Boolean {
        val lastNO = cmdGateState.lastCmdNO
        if (lastNO <= 0L) {
            return false
        }
        // E.g. sent 42 with received 41 gives true.
        return lastNO > robotstate.lastReceivedCmdNO()
    }

    fun historycmdlist(): SizeLimitedQueue<RCSCmdLog> = chascmdlog

    // A soft stop (option 0) counts as in progress while its task runs on the chassis or the robot still moves.
    fun issoftstopping(): Boolean {
        // State read once.
        val state = robotstate
        val log = lastmovecmd()
        // Only a soft stop as the last move counts.
        val stop = log?.cmd as? SoftStopCmd ?: return false
        // Other stop options are not tracked.
        if (stop.option != 0) {
            return false
        }

        // An idle chassis has finished stopping.
        if (state.chasidle()) {
            return false
        }

        // The highest task number the robot reports.
        val currentTaskNo = maxOf(state.chasTaskNo, state.lastTaskNo, state.vdaEffectiveTaskNo)
        // Still working on the stop's own number.
        if (state.chasdoing() && currentTaskNo == stop.taskNo) {
            return true
        }

        // Otherwise still moving faster than the thresholds.
        return kotlin.math.abs(state.linearSpeed) > SOFTSTOP_LINEAR_SPEED_EPS || kotlin.math.abs(state.angularSpeed) > SOFTSTOP_ANGULAR_SPEED_EPS
    }

    // While a soft stop is in progress, the move command being stopped is reported instead.
    fun currentmovecmd(): RCSCmdLog? {
        // Newest movement command.
        val last = lastmovecmd() ?: return null
        // During a soft stop, the move being stopped is reported instead.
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

    /**
     * Compares the stored class name with the given one, and only while the chassis task is doing.
     */
    fun islinearmoving(cmdclassname: String): Boolean {
        val state = robotstate
        // A finished chassis task never counts as moving.
        if (state.chasTaskState != TaskStateFlag.doing.code) {
            return false
        }

        val lastcmd = currentmovecmd() ?: return false
        // Exact simple-name match.
        return lastcmd.clsname == cmdclassname
    }

    fun isforwardmoving(): Boolean {
        return islinearmoving(ChasForwardCmd::class.java.simpleName)
    }

    fun isbackwardmoving(): Boolean {
        return islinearmoving(ChasBackwardCmd::class.java.simpleName)
    }

    /**
     * Either side direction.
     */
    fun issidemoving(): Boolean {
        return islinearmoving(SideForwardCmd::class.java.simpleName)
                ||
                islinearmoving(SideBackwardCmd::class.java.simpleName)
    }

    /**
     * Same test for rotation.
     */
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

    /**
     * Any of the four motions.
     */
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
     * Logs each task, then queues all at once.
     */
    fun toInsertTaskList(tasklist: List<TaskInfo>) {
        for (taskinfo in tasklist) {
            toInsertTaskListLog(this, taskinfo)
        }
        // Same lock as tryInsertPendingTasks.
        synchronized(pendingtasklist) {
            pendingtasklist.addAll(tasklist)
        }
    }

    /**
     * Unlocked scan of the queue.
     */
    fun ispendingtask(taskid: Long): Boolean = pendingtasklist.any { it.taskId == taskid }

    /**
     * Clears the inner stack now and queues the new task for the next tick.
     */
    fun toReplaceInnerTask(taskinfo: TaskInfo) {
        toReplaceInnerTaskLog(this, taskinfo)
        synchronized(pendingtasklist) {
            // Clearing and queueing happen under one lock.
            innertaskstack.clear()
            pendingtasklist.add(taskinfo)
        }
    }

    /**
     * Runs on the loop through the actor queue, so it does not race with the task steps.
     */
    fun toCancelTask(request: CancelDutyRequest) {
        val taskid = request.taskid
        toCancelTaskLog(this, "taskid=${taskid}")
        // Does nothing when the task is no longer on either stack.
        send {
            if (!taskinstack(taskid)) {
                return@send
            }
            // Cancels inner tasks one by one; each afterTaskEnd pops the entry when its id is
            // positive.
            while (innertask().isnotempty()) {
                toCancelTaskLog(this, "inner taskid=${innertaskid()}")
                raise("aftertaskcancelled", request)
            }
            // Then the outer task, if it is the one asked for.
            if (currenttaskid() == taskid) {
                toCancelTaskLog(this, "current taskid=${currenttaskid()}")
                raise("aftertaskcancelled", request)
            }
        }
    }

    /**
     * Raises the main loop event for the current mode.
     */
    fun afterLoopStartThen_500100_toRaiseEventLoop() {

        FunctionTracker.begin(this, "toRaiseEventLoop", 4447) {
            // Listeners run before the mode loop.
            EventBusService.raise(gBeforeMainEventLoopEvent)
            
            // Each mode has its own loop object.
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
     * Pre-increment under lock, e.g. 41 gives 42.
     */
    fun inccmdno(): Long {
        synchronized(snarray) {
            this.snarray[0] = this.snarray[0] + 1L
            return this.snarray[0]
        }
    }

    /**
     * Overwrites the counter; the next number is offset + 1.
     */
    fun setcmdno(offset: Long) {
        synchronized(snarray) {
            this.snarray[0] = offset
        }
    }

    /**
     * Swaps the outer tasks of two robots; both must have one.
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

        swapCurrentTaskLog(this, "swap ${t1.taskId} <-> ${t2.taskId}")
        // New entries, so task logs do not move with the tasks.
        outertaskstack.poll()
        // No locks or status change; only the stacks are swapped.
        outertaskstack.push(TaskStackEntry(t2))
        friend.outertaskstack.poll()
        friend.outertaskstack.push(TaskStackEntry(t1))
    }

    /**
     * Each getter returns a fresh lambda that logs under a fixed label.
     */
    private val setTargetPointLog get() = { msg: Any -> log("setTargetPoint", msg) }
    private val afterTaskCancelledLog get() = { msg: Any -> log("createcanceledtasklog", msg) }
    private val afterTaskFailedLog get() = { msg: Any -> log("raisetaskfailedevent", msg) }
    private val afterChasErrorLog get() = { msg: Any -> log("updatetaskerrcode", msg) }
    private val setTargetPathLog get() = { msg: Any -> log("setTargetPath", msg) }
    private val toLockPassingPointsLog get() = { msg: Any -> log("toLockPassingPoints", msg) }
    private val gotoNearPointLog get() = { msg: Any -> log("gotoNearPoint", msg) }
    private val saveTaskLog get() = { msg: Any -> log("toSaveOperationLog", msg) }
    private val afterLoopStartLog get() = { msg: Any? -> log("tryChasRotate", msg) }
    private val tryRotateNowLog get() = { msg: Any -> log("tryRotateNow", msg) }

    /**
     * Plans from pos to goal: reuses the remaining plan when possible, otherwise runs A*; failures
     * try second goals and optional goals before announcing.
     */
    private fun moveTo(
        obstacleevent: BeforeCollectingObstaclesEvent,
        disabledPathSet: Set<Long>,
        pos: PointModel,
        scene: SceneModel,
        state: RobotState,
        goal: PointModel,
        prlevel: Int,
        level: GoalLevel
    ) {
        // Logs obstacles and disabled rotations.
        setTargetPointLog("obstacles=" + obstacleevent.obstacles.map {"a=${it.agent} c='${it.cause}'"})
        setTargetPointLog("disabledRotates=" + obstacleevent.disabledrotates)
        // Only disabled paths touching rotatable points, the goal or the current point are logged.
        setTargetPointLog("disabledPathSet=" + disabledPathSet.mapNotNull { scene.pathof(it) }
            .filter { !(!it.src.rotateFlag && !it.dst.rotateFlag && it.src.pointId != goal.pointId && it.dst.pointId != goal.pointId
                    && it.src.pointId != pos.pointId && it.dst.pointId != pos.pointId) }
            .map { "${it.src.pointId}>${it.dst.pointId}" })

        // plan stays null when the goal is blocked.
        var plan: MovingPlan? = null
        var planresult: AStarResult? = null
        // A blocked goal skips the path search.
        if (obstacleevent.goalblocking) {
            // ▲ 当目标点被障碍堵住时, 不要调用路径插件
            setTargetPointLog("plan?=false, goal blocking")
        } else {
            // The remaining plan from the current point on.
            plan = plannedpathlist.dropWhile { it.src.pointId != pos.pointId }.run {
                // Reused only when it still ends at the goal.
                if (this.isNotEmpty() && this.last().dst.pointId == goal.pointId) {
                    val log = planLogs.tail()
                    // The newest log must match the goal and be unexpired, and the obstacle event
                    // must allow the old paths.
                    if (log != null && log.goalId == goal.pointId && !log.expired()
                        && obstacleevent.allow(this@SmartAgv2403, this, disabledPathSet)
                    ) {
                        //重用之前的规划结果
                        setTargetPath(pos, goal, PathListModel(this))
                        setTargetPointLog("return using original plan, remain=${this.map{it.src.pointId}}")
                        return
                    }
                }
                //2. 计算优化路径
                oldPlanResueCounter.set(0)
                // Fresh search result.
                val refer_result: AStarResult

                // Start nanos for the search cost.
                val is_yanshou = Helpers.nanos()
                setTargetPointLog("astar pos=$pos goal=$goal")
                // Search with heuristics for this goal, obstacles, disabled paths, rotations and
                // points, and weights from other robots' positions.
                refer_result = RealSTAstarV3.astar(
                    robotId.toInt(), info, scene.spacemanager(), pos, state.chasOrientation, goal,
                    HeuristicsTableService.of(scene, goal),
                    emptyList(),
                    obstacleevent.obstacles,
                    disabledPathSet,
                    obstacleevent.disabledrotates,
                    obstacleevent.disabledpoints, RobotHelper.getWeightMapByFriendsPosition(robotId, scene, 5.0)
                )
                // Cost in milliseconds to 3 decimals.
                val cost_ms = DoubleExtension.format((Helpers.nanos() - is_yanshou).toDouble() / 1000000, 3)

                setTargetPointLog("plan?=${refer_result.plan != null} push=${refer_result.pushnodes} pop=${refer_result.popnodes} goal=$goal"
                    + " visited=${refer_result.visitedpoints.size} cost=$cost_ms")
                // Only successful searches are logged for reuse.
                if (refer_result.plan != null) {
                    planLogs.push(
                        PlanningLog(goal.pointId)
                    )
                }
                planresult = refer_result
                refer_result.plan
            }
        }
        // No plan: clear paths, then try fallbacks.
        if (plan == null) {
            setTargetPointLog("WARNING none path from $pos to $goal, level=$level")
            // Keeps the goal as the destination.
            setEmptyPath(goal)
            //尝试第二目标点功能
            if (level == GoalLevel.Default) {
                for (rule in Rule22OptionalGoal.cachedlist.bysceneid(scene.info.sceneId)) {
                    // Rules whose goal matches give a backup point.
                    val bakgoal = rule.isGoalMatches(goal.x, goal.y) ?: continue
                    // Missing backup points are skipped.
                    val bakpoint = scene.pointOf(bakgoal.bakx, bakgoal.baky) ?: continue
                    //TODO 也需要将第二目标点的路径加入 rule22targetpath中
                    setTargetPointLog(rule.ruleinfo?.rulename + " " + rule.name + " second-goal=" + bakpoint)
                    // The second goal is searched even if the first was blocked.
                    if (obstacleevent.goalblocking) {
                        obstacleevent.goalblocking = false
                    }
                    // Recursion at SecondGoal level does not try Rule22 again.
                    moveTo(obstacleevent, disabledPathSet, pos, scene, state, bakpoint, bakgoal.priority, GoalLevel.SecondGoal)
                    return
                }
            }
            // These levels let listeners propose another goal.
            when (level) {
                GoalLevel.Default, GoalLevel.SecondGoal, GoalLevel.WaitingZone -> {
                    // Listeners may set an optional goal and level.
                    val event = BeforePlanningFailedEvent(this, goal, obstacleevent, planresult, goallevel = level)
                    EventBusService.raise(event)
                    // The priority passed on is always the current task's, set after the event
                    // returns.
                    event.optionalpriority = currenttask().priority
                    if (event.optionalgoal != null) {
                        // Recurses with the listener's level.
                        moveTo(obstacleevent, disabledPathSet, pos, scene, state, event.optionalgoal!!, event.optionalpriority, event.goallevel)
                        return
                    }
                }
                else -> {}
            }
            // Final failure: announced once.
            run {
                val event = AfterPlanningFailedEvent(this, goal, obstacleevent, planresult)
                setTargetPointLog("WARNING planning failed, goal=$goal level=$level")
                // Throttled disabled-path log.
                if (logDisabledPathCounter.decrementAndGet() <= 0) {
                    logDisabledPathCounter.set(300)
                    setTargetPointLog("WARNING disabledPathSet=$disabledPathSet")
                }
                EventBusService.raise(event)
                // Nothing else to try.
                return
            }
        } else {
            //规划到优化路径, 执行滤波的结果
            val pointlist = plan.nodelist.map { it.loc }
            //goal point occur twice, we must to skip this situation
            val zippedpl = mutableListOf<PointModel>()
            // Drops consecutive entries that are the same object; the list is only logged.
            for (p in pointlist) {
                if (p !== zippedpl.lastOrNull()) {
                    zippedpl.add(p)
                }
            }
            // The goal's priority now drives taskpriority.
            prioritylevel = prlevel
            // Paths of the last node, without self-loops, distinct by key.
            val pathlist = plan.nodelist.last().srcpathlist.filter { it.src.pointId != it.dst.pointId }.distinctBy { it.key }
            setTargetPointLog("astar=${zippedpl.filter { it.pointId == pos.pointId || it.rotateFlag || it.checkpointFlag }
                .map { it.pointId }.take(10)}...")
            // Listeners may cancel the plan.
            val event = BeforePlanningSuccessEvent(this, pos, goal, pathlist, obstacleevent, planresult)
            EventBusService.raise(event)
            // A cancelled plan clears the paths.
            if (event.cancelled) {
                setEmptyPath(goal)
                setTargetPointLog("planning done but cancelled")
                return
            }
            // Announces success before applying.
            val event2 = AfterPlanningSuccessEvent(this, pos, goal, pathlist, obstacleevent, planresult)
            EventBusService.raise(event2)
            //TODO 应该是rcs取消后, 再raise事件
            if (plannedpathlist.isNotEmpty())
                // A plan already existed, so this is a replan.
                EventBusService.raise(BeforeRcsMovePathReplannedEvent(this))
            // Applies the plan and sets the first passing point.
            setTargetPath(pos, goal, PathListModel(pathlist))
            return
        }
    }

    /**
     * Command number and send nanos of the last command.
     */
    data class CmdGateState(val lastCmdNO:Long,val lastSentTime:Long)

    /**
     * Logs whose parent is the current task.
     */
    private fun isTaskLogOfCurrentTask(log:TaskLog) = log.parentId==currenttaskid()

    //waiting task in the same scene, other than the robot's own task
    private fun isWaitingTaskToBind(waitingSet:Set<*>,task:TaskInfo) = task.sceneId==info.sceneId
            && waitingSet.contains(task.statusId) && task.taskId!=taskid()

    /**
     * Same scene, task unassigned or assigned here, robot ready and allowed.
     */
    private fun isCandidateForTask(taskinfo:TaskInfo,agv:SmartAgv2403) = agv.info.sceneId==info.sceneId
            && (taskinfo.robotId==0L || taskinfo.robotId==robotId) && agv.isReadyForNewTask()
            && agv.isAssignableForTask(taskinfo)

    /**
     * 同场景中优先级更高、占用中且路径与 [shape] 相交的其他机器人
     */
    private fun isHigherBlocker(shape:IShape,agv:SmartAgv2403):Boolean {
        // Priority strings compare as text; a lower string is higher, e.g. "005…" beats "012…".
        // Only UTILIZED robots whose passing shape crosses the given shape count.
        if (agv.robotId!=robotId && agv.info.sceneId==info.sceneId
            && agv.priority() < priority() && agv.dutyflag==RobotDutyFlag.UTILIZED) {
            if (Helpers.isTrue(agv.passingshape()?.intersects(shape))) {
                return true
            }
        }
        return false
    }
}
