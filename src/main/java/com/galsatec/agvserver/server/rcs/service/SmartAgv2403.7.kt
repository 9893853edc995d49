package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.constant.ChasStateFlag
import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.VTaskTakingPoint
import com.galsatec.agvserver.server.event.BeforeCheckingAssignableEvent
import com.galsatec.agvserver.server.event.BeforeCheckingStacksEvent
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.orderpool.OrderPoolBindingService
import com.galsatec.agvserver.server.rcs.event.AfterTaskBindingEvent
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.TaskStackEntry
import com.galsatec.agvserver.server.staticrules.rules.Rule30MaxChasByGoal
import com.galsatec.agvserver.server.staticrules.rules.Rule35LDArrangeLimits
import com.galsatec.agvserver.server.taskinfo.ITaskInfoDataService
import com.galsatec.common.Helpers
import com.galsatec.common.collections.ConcurrentHashStack
import com.galsatec.common.collections.IStack
import com.galsatec.common.strings.DoubleExtension
import kotlin.math.roundToInt

class SmartAgv2403(
    @Volatile
    var info: RobotInfo
) : Runnable {
    val robotId: Long = info.id


    /**
     * 设置是否打印日志标记
     */
    val loggingflags =
        LoggingFlags()


    /**
     * 外部栈
     */
    val outertaskstack: IStack<TaskStackEntry> = ConcurrentHashStack()


    /**
     * 内部栈
     */
    private val innertaskstack: IStack<TaskStackEntry> = ConcurrentHashStack()


    /**
     * 可接取的任务状态
     */
    val gBindableBillStatusSet: Set<Long> = setOf(
        TaskStatus.waiting.code.toLong(),
        TaskStatus.scheduling.code.toLong(),
        TaskStatus.paused.code.toLong()
    )


    fun hasTaskBound(task: TaskInfo): Boolean {
        // A task that is still waiting or scheduling counts as unbound without looking at any
        // robots.
        when (task.statusId.toInt()) {
            TaskStatus.waiting.code, TaskStatus.scheduling.code -> return false
        }
        //优先查任务指定的机器人
        if (task.robotId != 0L) {
            val otherrobot = RobotLsmService.get(task.robotId)
            if (otherrobot != null && otherrobot.taskid() == task.taskId) {
                return true
            }
        }
        //否则遍历查询
        val lamremovelist = RobotLsmService.filter { robot -> robot.task().taskId == task.taskId }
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
            return false
        }
        //当前已绑定的任务不再接取
        if (taskinfo.taskId == taskid()) {
            return false
        }
        //暂停的task只能由原机器人接取
        if (taskinfo.statusId == TaskStatus.paused.code.toLong() && taskinfo.robotId != robotId) {
            return false
        }
        //指定了车号的task 只有这一台车可以接
        if (taskinfo.robotId != 0L && taskinfo.robotId != robotId) {
            return false
        }
        // The state is read once, so the power comparison and the message report the same value.
        val state = robotstate
        //电量过低时只能接换电、充电、停车、手动导航任务
        if (state.power <= info.minBattery) {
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
                isAssignableForTaskLog(
                    this,
                    taskinfo,
                    "return power(${state.power}) <= min(${info.minBattery}"
                )
                return false
            }
        }
        //指定了允许车辆的接单列表判断
        if (!taskinfo.allowed(robotId)) {
            isAssignableForTaskLog(this, taskinfo, "return !task.allowed")
            return false
        }
        //非空车状态下接取规则
        val stacks: BoxCodeList = robotstate().stacklist()
        // Stacks are treated as empty only when every slot is empty. If any slot holds goods, the
        // task type decides, and types other than service tasks and batchpicking go to
        // BeforeCheckingStacksEvent.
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
                        isAssignableForTaskLog(this, taskinfo, "return stack not empty")
                        return false
                    }
                }
            }
        }
        //按值班标记过滤
        if (checkdutyflag) {
            // RESPECTED and NOTICED return right away, so a task allowed under those flags skips
            // the order pool, R30, R35 and BeforeCheckingAssignableEvent checks. Only UTILIZED
            // falls through to the later checks. With checkdutyflag set, any other flag rejects
            // the task.
            when (dutyflag) {
                RobotDutyFlag.UTILIZED -> {
                    if (info.maintenanceFlag) {
                        isAssignableForTaskLog(this, taskinfo, "return maintenance draining")
                        return false
                    }
                }
                RobotDutyFlag.RESPECTED -> {
                    return when (taskinfo.modelCode) {
                        TaskModelCode.charging.code -> true
                        TaskModelCode.batteryreplacing.code -> true
                        TaskModelCode.parking.code -> true
                        TaskModelCode.manualnavigate.code -> true
                        else -> {
                            isAssignableForTaskLog(this, taskinfo, "return dutyflag==RESPECTED")
                            false
                        }
                    }
                }
                RobotDutyFlag.NOTICED -> {
                    return when (taskinfo.modelCode) {
                        TaskModelCode.charging.code -> true
                        TaskModelCode.batteryreplacing.code -> true
                        TaskModelCode.parking.code -> true
                        TaskModelCode.manualnavigate.code -> true
                        // Unlike RESPECTED, NOTICED also accepts batchpicking tasks.
                        TaskModelCode.batchpicking.code -> true
                        else -> {
                            isAssignableForTaskLog(this, taskinfo, "return dutyflag==NOTICED")
                            false
                        }
                    }
                }
                else -> {
                    isAssignableForTaskLog(this, taskinfo, "return dutyflag==${dutyflag}")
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
            // A binding id of 0 means the robot is not bound to any pool. Pool checks only run
            // when the task has a nonzero poolid.
            when (thispoolid) {
                0L -> {
                    //本车未绑定订单池 任务所在池已满则不接
                    if (isAssignableForTaskIsotherpoolfull(taskinfo)) {
                        isAssignableForTaskLog(this, taskinfo, "return >= otherpool.maxworkers")
                        return false
                    }
                }
                taskinfo.poolid -> {
                    //同一订单池 不做限制
                }
                else -> {
                    //绑定了其他订单池 本池人手不足或任务所在池已满则不接
                    if (isAssignableForTaskIsthispoollow(thispoolid)) {
                        isAssignableForTaskLog(this, taskinfo, "return <= thispool.minworkers")
                        return false
                    }
                    if (isAssignableForTaskIsotherpoolfull(taskinfo)) {
                        isAssignableForTaskLog(this, taskinfo, "return >= otherpool.maxworkers")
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
        for (config in mounttaskrulelist) {
            //任务命中规则项且运行车辆数达到上限则不接
            for (list in config.items) {
                if (list.matches(taskinfo)) {
                    val werelunningone = list.countRunningRobots(info.sceneId)
                    // The count is compared with >=, so once running robots reach max, no new task
                    // matching the item is accepted.
                    if (werelunningone >= list.max) {
                        // Only the log line is gated by verboseflag. The rejection happens either
                        // way.
                        if (verboseflag) {
                            isAssignableForTaskLog(
                                this, taskinfo,
                                "return rule30 ${list.goal} max=${list.max}"
                            )
                        }
                        return false
                    }
                }
            }
        }

        run {
            /**
             * R35 排布限制判断
             */
            val chasx = posx()
            val chasy = posy()
            val mounttaskrulelist =
                Rule35LDArrangeLimits.cachedlist.bysceneid(info.sceneId)
            for (config in mounttaskrulelist) {
                val founditem: Rule35LDArrangeLimits.RuleItem? = config.hits(
                    info.sceneId,
                    robotId,
                    chasx,
                    chasy,
                    taskinfo
                )
                // Any R35 item hit by this robot's position and the task rejects it.
                if (founditem != null) {
                    if (verboseflag) {
                        isAssignableForTaskLog(this, taskinfo,
                            "return rule35 ${founditem.name} hits ${taskinfo.taskId}")
                    }
                    return false
                }
            }
            /**
             * 由事件决定是否可接取
             */
            val event = BeforeCheckingAssignableEvent(this, taskinfo)
            EventBusService.raise(event)
            // The event is raised only after all built-in checks pass, so handlers see only tasks
            // that are otherwise assignable.
            if (!event.assignable) {
                isAssignableForTaskLog(
                    this,
                    taskinfo,
                    "return skip ${taskinfo.taskId}: ${event.cause}"
                )
                return false
            }
        }
        return true
    }


    /**
     * 检查当前车是否是可接该任务的车中距离任务最近的一台
     * 距离相同时按robotId决胜
     * @param taskinfo 任务
     * @return 当前车是否是最近的车
     */
    fun isNearestRobotToTask(taskinfo: TaskInfo): Boolean {
        val robotlist = RobotLsmService.filter { robot ->
            robot.isAssignableForTask(taskinfo)
        }
        //只有本车可接时直接返回
        if (robotlist.size <= 1 && robotlist.firstOrNull() == this) {
            return true
        }
        val pointlist = ITaskInfoDataService.instance().getTakingPointList(taskinfo)
        if (pointlist.isEmpty()) {
            //任务无取货点时直接返回true
            isNearestRobotToTaskLog(this, "WARNING task=${taskinfo.taskId} pointlist.isEmpty")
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
        isNearestRobotToTaskLog(this, "nearest to ${taskinfo.taskId} is ${min?.robotId}")
        // This is false when robotlist is empty, because min is then null and never equals
        // robotId.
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
        val now = Helpers.now()
        val scene = scenemodel()
        // While parking, an idle robot is measured from its current position and a moving one from
        // the next point it passes. Any other chassis state gives null.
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
        if (pos == null) {
            getRobotDistanceToTaskLog(this, "return pos null, robot ${robot.robotId}")
            // 99999.0 is the fallback distance used whenever a position, point or path is missing.
            // It ranks such a robot after any robot that has a real path.
            return 99999.0
        }
        val startpoint = pos
        val angle = robot.chasangle().roundToInt()
        val min = pointlist.minOfOrNull {
            val model: PointModel? = scene.pointOf(it.pointId)
            if (model == null) {
                getRobotDistanceToTaskLog(this, "WARNING dst not found ${it.pointId}")
                99999.0
            } else {
                val path = scene.findShortestPath(
                    startpoint,
                    model,
                    angle,
                    0,
                    emptySet(),
                    info.canSideMove()
                )
                if (null == path) {
                    getRobotDistanceToTaskLog(
                        this,
                        "WARNING path not found, src=${startpoint.pointId} dst=${model.pointId} angle=${angle}"
                    )
                    99999.0
                } else
                    path.weightByAngle(angle)
            }
        }
        // An empty pointlist makes minOfOrNull return null, so the distance falls back to 99999.0.
        // isNearestRobotToTask already returns before this call when the list is empty.
        val dst = min ?: run {
            getRobotDistanceToTaskLog(this, "return pointlist.minOfOrNull is null, robot ${robot.robotId}")
            99999.0
        }
        getRobotDistanceToTaskLog(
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


    fun beforeResetRobotStateThen_100_ClearTaskState() {
        toClearTaskState()
    }


    /**
     * 结束当前任务并清空路径和目标点
     */
    private fun toClearTaskState() {
        raise("beforeClearTaskState")
        // The stack that is popped depends on whether the current task is an inner task. The other
        // stack is left untouched.
        if (currenttask().isinnertask()) {
            innertaskstack.poll()?.run {
                toClearTaskStateLog(this@SmartAgv2403, "end inner task $taskinfo")
            }
        } else {
            outertaskstack.poll()?.run {
                toClearTaskStateLog(this@SmartAgv2403, "end outer task $taskinfo")
            }
        }
        // The path, destination and planned path are cleared after the stack pop and before
        // afterClearTaskState, so listeners see a robot with no route.
        actualpathlist = emptyList()
        destpoint = PointModel.gEmptyPoint

        setPlannedPathList(emptyList())

        raise("afterClearTaskState")
    }


    /***
     * 清除TaskLogStore
     */
    fun afterBindingTaskThen_100_ClearTaskLogStore() {
        afterBindingTaskThen_100_ClearTaskLogStoreLog(this, "called")
        // The result of tasklogs() may be null and is skipped in that case. tasklogstore() is
        // cleared unconditionally.
        tasklogs()?.clear()
        tasklogstore().clear()
    }

    /***
     * 发出任务绑定事件
     */
    fun afterBindingTaskThen_400_raisebindingevent() {
        EventBusService.raise(AfterTaskBindingEvent(this, task()))
    }
}
