package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.AgvRadarMode
import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.constant.TaskPriorityCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.TaskLog
import com.galsatec.agvserver.server.event.BeforeApplyZonePriorityEvent
import com.galsatec.agvserver.server.event.BeforeRobotCommandEvent
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.RobotControlService
import com.galsatec.agvserver.server.rcs.SceneHelper
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideForwardCmd
import com.galsatec.agvserver.server.rcs.event.BeforeChasMovingEvent
import com.galsatec.agvserver.server.rcs.event.BeforeSendingRcscmdEvent
import com.galsatec.agvserver.server.rcs.event.TaskLogCreatedEvent
import com.galsatec.agvserver.server.rcs.model.ChasPriority
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.RCSCmdLog
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.staticrules.ForcedPriority
import com.galsatec.agvserver.server.staticrules.rules.Rule34ZonePriority
import com.galsatec.agvserver.server.staticrules.rules.rule117.Rule117AutoRebootIPCService
import com.galsatec.common.Helpers
import java.util.Queue
import java.util.concurrent.LinkedBlockingQueue

class SmartAgv2403(
    @Volatile var info: RobotInfo,
) : Runnable {

    val robotId: Long = info.id


    val pendingtasklist: Queue<TaskInfo> = LinkedBlockingQueue()

    val chascmdlog: SizeLimitedQueue<RCSCmdLog> = SizeLimitedQueue(5)


    @Volatile
    var frompos: PointModel = PointModel.GEmptyPoint

    @Volatile
    var fromangle: Double = .0

    @Volatile
    var frompostime: Long = 0

    @Volatile
    var prioritylevel: Int = 0

    @Deprecated("use newMovingCmd", replaceWith = ReplaceWith("newMovingCmd(src, dst, pathList)"))
    fun newForwardBackwardCmd(
        src: PointModel,
        dst: PointModel,
        pathList: List<PathModel>,
    ): IRcsCmd? {
        return newMovingCmd(src, dst, pathList)
    }

    fun toSendRcsCmd(cmd: IRcsCmd, opstring: String? = null) {
        // Side moves are dropped before any event fires or any log is written when VDA is enabled,
        // so no command log or cmd gate state is created for them.
        if (info.vdaEnabled && (cmd is SideForwardCmd || cmd is SideBackwardCmd)) {
            toSendRcsCmd_log(this, "WARNING side move cmd blocked, vda side move not supported cmd=$cmd")
            return
        }
        // A handler that cancels this event stops the command before the beforeSendCmd chain runs,
        // so nothing is logged or sent.
        val e = BeforeRobotCommandEvent(this, cmd)
        EventBusService.raise(e)
        if (e.cancelled) {
            toSendRcsCmd_log(this, "WARNING BeforeRobotCommandEvent.cancelled reason=${e.reason} cmd=$cmd")
            return
        }
        toSendRcsCmd_log(this, "robotid=${robotId}, taskid=${currenttaskid()}, taskno=${cmd.taskNo}, state=${robotstate.toStringShort()} $cmd oplog=$opstring")
        // Runs the beforeSendCmdThen_* steps before the command is actually sent: the command log
        // first, then the sending event, then the from-position update.
        raise("beforeSendCmd",cmd,opstring)
        RobotControlService.send(robotId, cmd)
    }

    fun toMoveForwardBackward(dst: PointModel, cmd: IRcsCmd): Boolean {
        val e = BeforeChasMovingEvent(this, dst, cmd)
        EventBusService.raise(e)
        if (e.cancelled) {
            // On cancellation the passing point is cleared so the robot is not left holding a
            // point it never moved toward.
            internalSetPassingPoint(PointModel.GEmptyPoint, "beforeChasMoveEvent.cancelled")
            toMoveForwardBackward_log(this, "WARNING BeforeChasMovingEvent.cancelled")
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
                    // Only the four straight-move command types carry a radar mode. Any other
                    // command is rejected here without being sent.
                    toMoveForwardBackward_log(this, "WARNING invalid moving cmd")
                    return false
                }
            }
        } else if (!e.radarflag) {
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
                    toMoveForwardBackward_log(this, "WARNING invalid moving cmd")
                    return false
                }
            }
        }
        toSendRcsCmd(cmd)
        toMoveForwardBackward_log(this, "cmd=$cmd")
        return true
    }

    fun beforeSendCmdThen_100_toCreateCmdLog(cmd: IRcsCmd, oplog: String?) {
        // Only the last 5 commands are kept, each paired with a snapshot of the robot state taken
        // at send time.
        chascmdlog.push(RCSCmdLog(cmd, robotstate.clone_2(), currenttaskid()))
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
        // The gate records this command's taskNo together with a nanosecond timestamp for the
        // outgoing command.
        setCmdGateState(CmdGateState(cmd.taskNo, Helpers.nanos()))
        beforeSendCmdThen_100_toCreateCmdLog_log(this, "cmd=$cmd")
    }

    fun beforeSendCmdThen_200_raisebeforesendingcmdevent(cmd: IRcsCmd, oplog: String?) {
        EventBusService.raise(BeforeSendingRcscmdEvent(this, cmd, oplog))
    }

    fun beforeSendCmdThen_300_updatefrompostime(cmd: IRcsCmd, oplog: String?) {
        // If the position is unknown, the previous from-position, time and angle stay unchanged.
        val pos = pos() ?: return
        when (val cmd = cmd) {
            is ChasForwardCmd -> {
                frompos = pos
                frompostime = Helpers.now()
                // The heading runs from the current position toward the command's destination.
                // Rotation commands record the position and time but leave the angle unchanged.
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
                frompos = pos
                frompostime = Helpers.now()
            }
        }
    }

    private fun getMaxSpeedLimit(
        scene: SceneModel,
        x1: Double,
        y1: Double,
        x2: Double,
        y2: Double,
    ): Double {
        // maxSpeed is divided by 1000 so it can be compared with the path limits in metres per
        // second, e.g. 1500 becomes 1.5.
        val robotlimit = info.maxSpeed.toDouble() / 1000f
        val pathlist = SceneHelper.getInterPathList(scene, x1, y1, x2, y2)
        // If the segment crosses no path, only the robot's own limit applies.
        if (pathlist.isEmpty()) {
            //found not any model in map data
            return robotlimit
        }
        val limit = pathlist.minOf { it.maxSpeedMPS }

        // The result is the slowest crossed path, capped by the robot limit, e.g. paths at 1.2 and
        // 0.8 with a robot limit of 1.0 give 0.8.
        return limit.coerceAtMost(robotlimit)
    }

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
            return false
        else if (!isChasIdle()) {
            return false
        } else if (istaskbroken()) {
            return false
        }
        return true
    }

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
        // A model with respectedflag set is accepted whatever the duty flag is.
        if (taskModelCode.respectedflag) {
            return true
        }
        if (dutyflag != RobotDutyFlag.NOTICED) {
            return false
        }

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

    fun isReadyForNewTask(): Boolean {
        if (isDisposed()) {
            isReadyForNewTask_log(this, "return disposed")
            return false
        }
        if (isOffline()) {
            isReadyForNewTask_log(this, "return offline")
            return false
        }
        if (pendingtasklist.isNotEmpty()) {
            isReadyForNewTask_log(this, "return pendingtasklist.isNotEmpty")
            return false
        }
        if (info.sceneId <= 0) {
            isReadyForNewTask_log(this, "return sceneid <= 0")
            return false
        }
        // A utilized robot with the maintenance flag set takes no new work, so it drains toward
        // maintenance.
        if (dutyflag == RobotDutyFlag.UTILIZED && info.maintenanceFlag) {
            isReadyForNewTask_log(this, "return maintenance draining")
            return false
        }
        if (dutyflag != RobotDutyFlag.UTILIZED && dutyflag != RobotDutyFlag.NOTICED) {
            isReadyForNewTask_log(this, "return dutyflag=$dutyflag")
            return false
        }
        if (Rule117AutoRebootIPCService.isRebootLocked(robotId)) {
            return false
        }

        // A robot that is parking counts as available even when its chassis is busy, so parking
        // can be pre-empted by a new task.
        if (!isChasIdle() && !isParking()) {
            isReadyForNewTask_log(this, "return !idle && !parking")
            return false
        }

        val task = currenttask()
        // Only an empty task or a parking task (model null, empty or parking) lets a new task be
        // assigned.
        if (task.isnotempty() && task.modelCode !in listOf(null,"", TaskModelCode.parking.code)) {
            isReadyForNewTask_log(this, "return task.model !in ${listOf(null, "", TaskModelCode.parking.code)}")
            return false
        }

        return true
    }

    fun isParking(): Boolean {
        if (isDisposed()) {
            return false
        }
        if (isOffline()) {
            return false
        }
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

    @Volatile
    private var forcedpriority: ForcedPriority? = null

    fun forcepriority(p: ForcedPriority?) {
        forcedpriority = p
    }

    fun forcedpriority(): ForcedPriority? {
        // Reads the volatile field once so the validity check and the returned object are the same
        // instance even if forcepriority runs concurrently.
        val value = forcedpriority
        if (value != null) {
            if (value.fnvalidate()) {
                return value
            } else {
                //cleanup
                forcedpriority = null
            }
        }
        return null
    }

    fun forcedprioritykey(): String? {
        // Reads the raw field without validation, so this can return the key of a priority that
        // forcedpriority() would treat as expired.
        return forcedpriority?.key
    }

    fun priority(): String {
        return taskpriority()
    }

    /**
     * 优先级字符串：分区优先级.距离优先级.任务优先级；有强制优先级时直接返回其代码
     */
    fun taskpriority(): String {
        //工单强制的全局优先级
        val forcedpriority = forcedpriority()
        // A valid forced priority replaces the whole composite string, so zone, distance and task
        // level are all ignored while it is set.
        if (forcedpriority != null) {
            return forcedpriority.code
        }
        val t = currenttask()

        val pr = TaskPriorityCode.of(prioritylevel)
        // A nonzero prioritylevel that maps to a known code overrides the current task's own
        // priority. When it maps to empty, the task's priority is used.
        val prioritycode = if (pr == TaskPriorityCode.empty) {
            t.priority
        } else {
            pr.code
        }
        // With no current task (taskId 0), the task part is the constant "9.0" instead of a value
        // derived from a task.
        val taskpriority = if (t.taskId == (0).toLong()) {
            "9.0"
        } else {
            ChasPriority(prioritycode, t.taskId).toString()
        }
        //全图分区优先
        val rulelist = Rule34ZonePriority.cachedlist.bysceneid(info.sceneId)
        val px = posx()
        val py = posy()
        var defP: Int? = null
        for (rule in rulelist) {
            // Only the first matching item of the first matching rule is used, and rules are tried
            // in list order. Null items never match.
            val matchedZoneItem = rule.items.firstOrNull { it?.isZoneMatches(px, py) ?: false }
            if (matchedZoneItem != null) {
                defP = matchedZoneItem.of(px, py)
                break
            }
        }
        val p = defP ?: Rule34ZonePriority.DEFAULT_ZONE_PRIORITY
        //扩展优先级考量因素：分区，距离
        val e = BeforeApplyZonePriorityEvent(this, p)
        EventBusService.raise(e)
        val zonepriority = e.priority

        //距离终点
        val dstPriority =RobotHelper.getPriorityByDistance(mSceneModel,posx(), posy(), destpoint)

        return "${zonepriority.toString().padStart(3, '0')}.$dstPriority.$taskpriority"
    }
}
