/*
 * Carries a robot's box-stacking history into a task binding for ioswap and batchpicking tasks,
 * and provides lookups over stored stack and notify logs. The first call to run raises "afterRun",
 * and afterRunThen_100_toHookEvents registers the three event listeners. Before binding, a
 * qualifying task's status is cached under a robot-and-task key. After binding, that cached status
 * gates replaying the task's stack logs into AgvStackLogService and then running the handler for
 * the task's model code.
 */
package com.galsatec.agvserver.server.hacluster

import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.AfterSimulationRobotCreatedEvent
import com.galsatec.agvserver.server.event.BeforeBindingTaskEvent
import com.galsatec.agvserver.server.hacluster.taskbinding.BatchPickingTaskBindingHandler
import com.galsatec.agvserver.server.hacluster.taskbinding.IOSwapTaskBindingHandler
import com.galsatec.agvserver.server.hacluster.taskbinding.ITaskBindingHandler
import com.galsatec.agvserver.server.ioswap.IOSwapOPFlag
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.agvserver.server.rcs.event.AfterTaskBindingEvent
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.stacklog.AgvStackLogService
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.json.GsonLib
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Current AGV Information Restoration Service
 */
object AgvStateRestoreService : Runnable
{
    // Set on the first run call, so every later call returns before raising "afterRun" again.
    private val runflag = AtomicBoolean(false)

    // Handlers run after a task is bound, selected by the task's model code
    private val gAfterBindingHandlers = arrayOf<ITaskBindingHandler>(IOSwapTaskBindingHandler, BatchPickingTaskBindingHandler)

    // Maps "robotId:taskId" to a task status code. An entry is dropped one hour after it was last
    // read or written, and a later after-binding event for that pair then returns early.
    private val gSpecialTasks = CacheBuilder.newBuilder()
        .expireAfterAccess(1, TimeUnit.HOURS)
        .build<String, Int>()

    fun raise(e: String, vararg args: Any?) = EventHelper.raise(this, e, *args)

    // A robot id of 0 writes to the root table instead of the robot table.
    fun log(robotid: Long, method: String, msg: Any?) {
        if (robotid == 0L) {
            InfluxLogger.log(InfluxTable.root, 0L, this.javaClass.simpleName, method, msg)
        } else {
            InfluxLogger.log(InfluxTable.robot, robotid, this.javaClass.simpleName, method, msg)
        }
    }

    override fun run() {
        // no run multi times
        if (!runflag.compareAndSet(false, true)) return

        raise("afterRun")
    }

    fun afterRunThen_100_toHookEvents() {
        logToHookEvents("begin")

        // These hooks exist only after this method runs, so binding and simulation events that
        // come earlier are not handled here.
        EventBusService.hook(BeforeBindingTaskEvent::class, ::onBeforeBindingTask)
        EventBusService.hook(AfterTaskBindingEvent::class, ::onAfterBindingTask)
        EventBusService.hook(AfterSimulationRobotCreatedEvent::class, ::onSimulationRobotCreated)
    }

    fun onBeforeBindingTask(e: BeforeBindingTaskEvent) {
        if (e.cancelled) return

        val robot = e.robot
        val task = e.newtask
        val model = task.modelCode
        val status = task.statusId.toInt()

        // To Save: ioswap; batchpicking
        if (model != TaskModelCode.ioswap.code && model != TaskModelCode.batchpicking.code) return
        // Only processing or paused tasks are remembered; any other status leaves the cache
        // unchanged.
        if (status != TaskStatus.processing.code && status != TaskStatus.paused.code) return

        logBeforeBindingTask(e, "task=${task.taskId} status=${task.statusId}")

        // For example, robot 7 and task 42 store under the key "7:42".
        gSpecialTasks.put("${robot.robotId}:${task.taskId}", task.statusId.toInt())
    }

    fun onAfterBindingTask(e: AfterTaskBindingEvent) {

        val robot = e.robot
        val info = e.taskinfo

        // The handler is looked up before the cache is checked, so a model with no handler logs a
        // warning even when the task was never cached.
        val handler = gAfterBindingHandlers.find { it.model().code == info.modelCode }
        if (handler == null) {
            logAfterBindingTask(e, "WARNING none handler for ${info.taskId}:${info.modelCode}")
            return
        }

        // The read does not remove the entry; it only renews its one-hour expiry.
        val status = gSpecialTasks.getIfPresent("${robot.robotId}:${info.taskId}") ?: return
        if (status != TaskStatus.processing.code && status != TaskStatus.paused.code) {
            return
        }

        // No stored logs for the robot gives an empty list, so nothing is appended but the handler
        // still runs.
        val stacklogs = AgvStateLoggingService.getAgvStackLogs(robot.robotId)
            ?.filter { it.taskId == info.taskId } ?: listOf()

        logAfterBindingTask(e, "stack logs = ${stacklogs.size}")

        stacklogs.forEach {
            AgvStackLogService.append(it)
        }

        // A handler exception is logged and not rethrown, so the event publisher never sees it.
        runCatching { handler.handle(robot, info) }.onFailure {
            logAfterBindingTask(e, "WARNING ${it.message}")
        }
    }

    fun hasTakenBox(robot: SmartAgv2403, taskId: Long, box: String): Boolean {

        val state = robot.robotstate
        // The current stack list is matched ignoring case, while the logged stack lists below need
        // an exact match.
        if (state.stacklist().any { it.equals(box, ignoreCase = true) }) return true

        return AgvStateLoggingService.getAgvStackLogs(robot.robotId)?.any { takelog ->
            takelog.taskId == taskId && takelog.stackList?.any { it == box } == true
        } ?: false
    }

    // Returns true whenever the box is absent from the robot's current stack list; the task id
    // plays no part.
    fun hasPuttedBoxAfterTaking(robot: SmartAgv2403, taskId: Long, box: String): Boolean {
        val state = robot.robotstate
        if (state.stacklist().any { it.equals(box, ignoreCase = true) }) return false
        return true
    }

    fun onSimulationRobotCreated(e: AfterSimulationRobotCreatedEvent) {
        val robot = e.robot
        val robotid = robot.info.robotId

        // -------- Restore Stackings on server AGV simulator
        // Restore the stackings to the simulation robot by the last stacklogs in the robotid.

        val stacklog = AgvStateLoggingService.getAgvStackLogs(robotid)?.lastOrNull { true } ?: return
        // Only the newest stack log is used, and a missing or empty stack list leaves the
        // simulator's state untouched.
        val stacks = stacklog.stackList
        if (stacks.isNullOrEmpty()) return

        // The stack list is stored on the simulated robot as a JSON string.
        robot.update { it.stackingState = GsonLib.toJson(stacks) }
    }

    // --------------------------------------------------------------------------------
    // 通知 cache
    // --------------------------------------------------------------------------------

    fun hasNotifyTaking(taskId: Long, itemId: Long): Boolean {
        // Either a missing notify log or no entry with the taking flag for this item gives false.
        val notifylog = AgvStateLoggingService.getTaskNotifyLogs(taskId) ?: return false
        return notifylog.any { it.itemId == itemId && it.opflag == IOSwapOPFlag.ioswaptaking.code }
    }

    fun hasNotifyPutting(taskId: Long, itemId: Long): Boolean {
        val notifylog = AgvStateLoggingService.getTaskNotifyLogs(taskId) ?: return false
        return notifylog.any { it.itemId == itemId && it.opflag == IOSwapOPFlag.ioswapputting.code }
    }

    // --------------------------------------------------------------------------------
    // 记录
    // --------------------------------------------------------------------------------

    private fun logToHookEvents(msg: Any?) = log(0, "toHookEvents", msg)

    private fun logBeforeBindingTask(e: BeforeBindingTaskEvent, msg: Any?) =
        log(e.robot.robotId, "onBeforeBindingTask", msg)

    private fun logAfterBindingTask(e: AfterTaskBindingEvent, msg: Any?) =
        log(e.robot.robotId, "onAfterBindingTask task=${e.taskinfo.taskId}", msg)
}
