package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.LockTask
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.service.TaskInfoService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.BeforeBindingTaskEvent
import com.galsatec.agvserver.server.event.BeforeFilteringTaskList1Event
import com.galsatec.agvserver.server.event.BeforeFilteringTaskList2Event
import com.galsatec.agvserver.server.event.QueryTaskBindingEvent
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.profiling.FunctionTracker
import com.galsatec.agvserver.server.rcs.model.TaskStackEntry
import com.galsatec.agvserver.server.rcs.service.planning.TaskBalancer
import com.galsatec.common.Helpers
import com.galsatec.common.collections.IStack
import java.util.Comparator

class SmartAgv2403 : Runnable {
    companion object {
        val MIN_CMD_RUN_MILLIS: Long
        val gDefaultZone: Int
        val gSpecialZone: Int
    }


    @Volatile
    private var info: RobotInfo
    private val robotId: Long
    private val name: String
    private val outertaskstack: IStack<TaskStackEntry>
    private val gTaskBindingComparator: Comparator<TaskInfo>

    private val gBindableBillStatusSet: Set<Long>

    // Tries to bind a waiting task to this robot once the loop has started: it filters
    // and sorts candidate tasks, picks the top one, locks it and updates its status.
    fun afterLoopStartThen_120100_tryBindTask() {
        fun _log(msg: String) = log("tryBindTask", msg)

        val scene= scenemodel()
        //获取场景定义状态
        if(scene.info.pauseFlag){
            _log("return scene.pauseFlag")
            return
        }
        if (!planningMode.allow_task_binding) {
            _log("return !agv_planning_mode.allow_task_binding")
            return
        }
        val curts=Helpers.now()
        val costlist= mutableListOf<Long>()
        runCatching {
            val entry=FunctionTracker.FuncEntry(this.javaClass.simpleName,"afterLoopStartThen_120100_TryBindTask",1055,"robot=${this.robotId}")
            FunctionTracker.entries.put(entry.handle,entry)
            if(!this.isReadyForNewTask()){
                _log("return not ready(1)")
                return
            }
            // Each costlist entry is elapsed milliseconds since curts, so the entries grow
            // monotonically. For example, [2, 5, 40] means filtering took about 35 ms.
            costlist.add(Helpers.now()-curts)
            val beforebindingevent=QueryTaskBindingEvent(this,false)
            EventBusService.raise(beforebindingevent)

            costlist.add(Helpers.now()-curts)
            if (beforebindingevent.cancelled) {
                _log("return beforebindingevent.cancelled")
                return
            }
            if (!scene.info.billflag) {
                _log("return !scene.billflag")
                return
            }
            // Readiness is checked again because listeners of QueryTaskBindingEvent may have
            // changed the robot's state since the first check.
            if(!this.isReadyForNewTask()) {
                _log("return not ready(2)")
                return
            }

            val gBillBatchSize=RCSEnv.RCS_BILL_BATCH_SIZE
            //更新场景任务列表queuelist
            val gWaitingSet=this.gBindableBillStatusSet
            // Candidates must be in the default zone, have a bindable status, and have an event
            // time not later than now. Future-dated tasks wait until their time arrives.
            var queuelist = TaskInfoService.filter{tb->
                var valid=true
                if(tb.zoneId!=gDefaultZone.toLong()) valid=false
                else if(!gWaitingSet.contains(tb.statusId)) valid=false
                else if(tb.eventtime>Helpers.now()) valid=false
                valid
            }.sortedBy { it.taskId }

            // The queue is only reported when it exceeds the batch limit. Processing still
            // continues on the first gBillBatchSize entries.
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
            var billes = BeforeFilteringTaskList1Event(this,queuelist)
            EventBusService.raise(
                billes
            )
            var defaultList = billes.billlist
            if(defaultList.isEmpty()){
                _log("return defaultList.isEmpty")
                return
            }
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

            var billes2 = BeforeFilteringTaskList2Event(this,defaultList)
            //优先恢复本机器人处理中、暂停或调度中的任务
            var recoverlist=defaultList.filter{ it.robotId.toLong() ==this.robotId &&
                    (it.statusId==TaskStatus.processing.code.toLong()||
                            it.statusId==TaskStatus.paused.code.toLong()||
                            it.statusId==TaskStatus.scheduling.code.toLong()
                            ) }

            // This robot's own processing, paused or scheduling tasks take precedence. In that
            // case BeforeFilteringTaskList2Event is never raised, so listeners cannot reorder or
            // replace a recovery.
            if(recoverlist.isNotEmpty()){
                _log("WARNING recoverlist=${recoverlist.map{ "${it.taskId}:${it.statusId}" }}")
                billes2.billlist=recoverlist
            }else{
                EventBusService.raise(
                    billes2
                )
            }
            val top:TaskInfo
                // A listener that selected a task bypasses the priority filter, TaskBalancer and
                // the nearest-robot check.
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
                    if (topPriority == null) {
                        _log("return failed getting top priority")
                        return   //未获取最优优先级
                    }
                    //筛选所有最优优先级任务
                    var topList = billes2.billlist.filter{it.priority==topPriority}
                    _log("topPriority=${topPriority} topList=${topList.map { "${it.taskId}" }}")

                    //由TaskBalancer对最优优先级任务进行均衡筛选
                    val balancedlist = TaskBalancer.filter(this,topList)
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
                        _log("return !this.isNearestRobotOfTask ${top.taskId}")
                        return
                    }
                }

            // Binding the task the robot already holds would push a second stack entry for it, so
            // the attempt stops here before any lock is taken.
            if(top.taskId==this.taskid()){
                _log("return top == ${top.taskId}:${top.modelCode}:${top.statusId}")
                return
            }

            //执行任务预绑定事件
            val beforeBindingTaskEvent = BeforeBindingTaskEvent(this,top)
            EventBusService.raise(beforeBindingTaskEvent)

            if (beforeBindingTaskEvent.cancelled) {
                _log("return BeforeBindingTaskEvent.cancelled: ${beforeBindingTaskEvent.reason}")
                return
            }
            val seconds = 30L
            // The lock is held for 30 seconds and keyed by robot and task. A false result means
            // another robot holds this task, so nothing further is changed.
            if (!LockTask.lock(this.robotId,top.taskId,this.name, seconds)) {
                // if top bill was already locked then return
                _log("return !LockTask.lock ${top.taskId}")
                return
            }
            //获取机器人mileage
            val oldStatusFlag = top.statusId.toInt()
            // Waiting and scheduling tasks move to processing. A recovered processing or paused
            // task keeps its status, so a paused task stays paused after rebinding.
            val newStatusFlag = if(oldStatusFlag == TaskStatus.waiting.code) TaskStatus.processing.code
                else if(oldStatusFlag == TaskStatus.scheduling.code) TaskStatus.processing.code
                else oldStatusFlag
            // The old status is passed with the new one. The update succeeds only if the stored
            // status still matches, so a change by another robot since filtering makes it fail.
            if (TaskInfoService.updateStatus(
                top.taskId,
                newStatusFlag,
                oldStatusFlag,
                this.robotId,
                mileage())) {
                costlist.add(Helpers.now()-curts)
                _log("binding cost=$costlist task=$top")
                this.outertaskstack.push(TaskStackEntry(top))
                raise("afterBindingTask")
            } else {
                // When the status update fails, the lock is released and the cached task is
                // refreshed, so the next attempt works from current data rather than the stale
                // row.
                LockTask.unlock(this.robotId,top.taskId,this.name)
                TaskInfoService.refresh(top.taskId)
                _log("return !TaskInfoService.updateStatus ${top.taskId}")
                return
            }

                // The tracker entry is only invalidated on this path, which is reached only after
                // a successful bind. Every early return skips it.
                FunctionTracker.entries.invalidate(entry.handle)
                if (entry.cost() >= FunctionTracker.mincostforlogging)
                    FunctionTracker.info("begin", entry.string())
            }.onFailure {
                // All exceptions are caught and logged line by line, so one failed attempt never
                // stops the robot's loop.
                _log("WARNING ${it.message}")
                it.stackTraceToString().lines().forEach {
                    _log(it)
                }
            }
    }


}
