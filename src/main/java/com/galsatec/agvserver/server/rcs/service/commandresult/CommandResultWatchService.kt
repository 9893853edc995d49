/*
 * Keeps per-robot histories of command results and task logs, fed by three event-bus hooks, and
 * turns each command outcome into a CommandResultEvent. An outcome arrives in one of two ways. One
 * is an explicit CommandResultMsg. The other is a RobotStateMsg whose chassis or lift task has
 * reached a final state. Both paths store a result entry, update the matching task log in place
 * and raise the event. Callers poll the newest entry for a command number through succeeded,
 * failed and getResultMsg. The hooks are installed only by afterRunThenHookTaskResultMsg, and a
 * result whose task log was not cached first is recorded but only logged as a warning.
 */
package com.galsatec.agvserver.server.rcs.service.commandresult

import com.galsatec.agvserver.server.collections.SizeLimitedList
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.domain.TaskLog
import com.galsatec.agvserver.server.event.CommandResultEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.CommandResultMsg
import com.galsatec.agvserver.server.model.RobotStateMsg
import com.galsatec.agvserver.server.model.TaskStateFlag
import com.galsatec.agvserver.server.rcs.agvcmd.ReleaseBoxCmd
import com.galsatec.agvserver.server.rcs.agvcmd.TakeBoxCmd
import com.galsatec.agvserver.server.rcs.event.TaskLogCreatedEvent
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.objects.Tuple2
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

/**
 * 所有的命令响应结果都要在这里处理
 */
object CommandResultWatchService : Runnable {
    /**
     * Capacity given to every per-robot list in both caches.
     */
    const val gMaxCmdLogs = 4096

    /**
     * Keyed by robot id; Guava evicts robots beyond 128 and drops a robot's history after 7 days
     * without access, after which its results read as unknown.
     */
    private val resultcache: Cache<Long, SizeLimitedList<CommandResultEntry>> = CacheBuilder.newBuilder()
        .expireAfterAccess(7, TimeUnit.DAYS).maximumSize(128).build()

    private val tasklogcache: Cache<Long, SizeLimitedList<TaskLog>> = CacheBuilder.newBuilder()
        .expireAfterAccess(7, TimeUnit.DAYS).maximumSize(128).build()

    /**
     * Makes run raise "afterRun" at most once; later calls return at once.
     */
    private var bRunFlag = false
    private fun info(robotId: Long, method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.taskresult, robotId, javaClass.simpleName, method, msg)

    private fun raise(e: String, vararg args: Any?) = EventHelper.raise(this, e, *args)

    /**
     * The timestamp is taken when the entry is built, not when the robot finished.
     */
    data class CommandResultEntry(val result: CommandResultMsg, val flag: TaskStateFlag, val timestamp: Long = Helpers.timestamp())

    override fun run() {
        if (bRunFlag) return
        bRunFlag = true
        raise("afterRun")
    }

    /**
     * Guava's loader creates an empty list on first access, so callers always get a list.
     */
    private fun getResultCache(robotid: Long): SizeLimitedList<CommandResultEntry> {
        return resultcache.get(robotid) {
            SizeLimitedList(gMaxCmdLogs)
        }
    }

    private fun getTasklogCache(robotid: Long): SizeLimitedList<TaskLog> {
        return tasklogcache.get(robotid) {
            SizeLimitedList(gMaxCmdLogs)
        }
    }

    fun afterRunThenHookTaskResultMsg() {
        EventBusService.hook(CommandResultMsg::class, ::handleCommandResultMsg)
        EventBusService.hook(RobotStateMsg::class, ::handleRobotStateMsg)
        EventBusService.hook(TaskLogCreatedEvent::class, ::handleTaskLogCreatedEvent)
    }

    private fun handleTaskLogCreatedEvent(e: TaskLogCreatedEvent) {
        logHandleTaskLogCreatedEvent(e, "taskno=${e.tasklog.taskNo} cmd=${e.tasklog.cmd}")
        putTaskLog(e.tasklog.robotId, e.tasklog)
    }

    private fun handleCommandResultMsg(msg: CommandResultMsg) {
        logHandleCommandResultMsg(msg, msg)

        // For example, resultCode 0 gives done and resultCode 5 gives error; no other outcome is
        // possible on this path.
        val flag = if (msg.resultCode == 0) TaskStateFlag.done else TaskStateFlag.error
        putResultEntry(msg.robotId,
            CommandResultEntry(msg, flag))

        // The result entry is already stored even if no task log matches, so succeeded/failed
        // still answer for that command.
        val found = Mutable(false)
        // The newest cached log with this taskNo is changed in place before the event is raised,
        // so the event carries this message's resultCode and errMsg.
        getTaskLog(msg.robotId, msg.taskNo)?.apply {
            statusCode = flag.value
            resultCode = msg.resultCode
            errMsg = msg.errMsg
            found.value = true
            raiseCommandResultEvent(this, flag)
        }
        if (!found.value!!) {
            logHandleCommandResultMsg(msg, "WARNING tasklog for ${msg.taskNo} not found")
        }
    }

    /**
     * lastOrNull walks from the newest entry, so if a command number repeats, the latest entry
     * decides.
     */
    private fun getResultEntry(robotid: Long, cmdno: Long): CommandResultEntry? = getResultCache(robotid)?.lastOrNull {
        it.result.taskNo == cmdno
    }

    private fun putResultEntry(robotid: Long, e: CommandResultEntry) {
        logPutResultEntry(robotid, "taskno=${e.result.taskNo} flag=${e.flag} code=${e.result.resultCode} err=${e.result.errMsg}")
        getResultCache(robotid).add(e)
    }

    /**
     * An unknown command number gives null, so both succeeded and failed return false until a
     * final entry is stored.
     */
    fun succeeded(robotid: Long, cmdno: Long): Boolean = getResultEntry(robotid, cmdno)?.flag == TaskStateFlag.done

    fun failed(robotid: Long, cmdno: Long): Boolean = getResultEntry(robotid, cmdno)?.flag == TaskStateFlag.error


    private fun getTaskLog(robotid: Long, cmdno: Long): TaskLog? = getTasklogCache(robotid)?.lastOrNull {
        it.taskNo == cmdno
    }

    private fun putTaskLog(robotid: Long, e: TaskLog) {
        getTasklogCache(robotid).add(e)
    }

    fun getResultMsg(robotid: Long, cmdno: Long): CommandResultMsg? = getResultEntry(robotid, cmdno)?.result

    fun handleRobotStateMsg(msg: RobotStateMsg) {
        // A message without state, or for a robot RobotLsmService does not return, is dropped
        // without logging.
        val state = msg.state ?: return
        val robot = RobotLsmService.get(state.robotId) ?: return
        // Chassis task first, then lift; each pair is a task number and its raw state code.
        val statelist = listOf(
            Tuple2(state.chasTaskNo, state.chasTaskState),
            Tuple2(state.liftTaskNo, state.liftTaskState)
        )
        logHandleRobotStateMsg(state, statelist)
        val finalflags = arrayOf(
            TaskStateFlag.done,
            TaskStateFlag.error,
        )
        // Chassis and lift tasks that reach a final state are recorded once and reported to their task log
        statelist.forEach { it ->
            val taskNo = it.v1.toLong()
            val taskStateFlag = it.v2
            if (taskStateFlag == null) return@forEach
            // A task number of zero or less means no task is reported for that part.
            if (taskNo <= 0) {
                logHandleRobotStateMsg(state, "return item=$it: taskno <= 0")
                return@forEach
            }
            // Unknown state codes are skipped without a log line.
            val flag = TaskStateFlag.entries.firstOrNull { it.code == taskStateFlag}
            if (flag == null) {
                return@forEach
            } else {
                if (!finalflags.contains(flag)) {
                    logHandleRobotStateMsg(state, "return item=$it: flag not final")
                    return@forEach
                }
            }
            // Every entry stored here has a flag of done or error, so any earlier entry for this
            // taskNo stops reprocessing. Repeated state messages therefore raise the event only
            // once.
            val entry = getResultEntry(state.robotId, taskNo)
            if (entry != null) {
                if (finalflags.contains(entry.flag)) {
                    logHandleRobotStateMsg(state, "return item=$it: entry.flag=${entry.flag}")
                    return@forEach
                }
            }
            // Only done is checked against the box stack; error is recorded without this check.
            if (flag == TaskStateFlag.done) {
                if (!onBeforeCommandDone(robot, taskNo, state)) {
                    logHandleRobotStateMsg(state, "return item=$it: !onBeforeCommandDone")
                    return@forEach
                }
            }

            // A result message is built from the state so getResultMsg works for this path; only
            // robotId, taskNo and statusCode are set.
            putResultEntry(state.robotId, CommandResultEntry(CommandResultMsg().apply {
                robotId = state.robotId
                this.taskNo = taskNo
                statusCode = flag.value
            }, flag))

            val found = Mutable(false)
            // Only statusCode is updated here, so the event carries whatever resultCode and errMsg
            // the log already held.
            getTaskLog(state.robotId, taskNo)?.apply {
                found.value = true
                statusCode = flag.value
                raiseCommandResultEvent(this, flag)
            }
            if (!found.value!!) {
                logHandleRobotStateMsg(state, "WARNING item=${it}: task log not found - $taskNo")
            }
        }
    }

    /**
     * Checks the newest command in the robot's history with this taskNo against the reported stack
     * text. For TakeBoxCmd with boxId B7, the text must contain B7 wrapped in double quotes, else
     * false. ReleaseBoxCmd requires the opposite. A null stackingState fails a take and passes a
     * release. Other or missing commands are logged and accepted.
     */
    fun onBeforeCommandDone(robot: SmartAgv2403, taskNo: Long, state: RobotState): Boolean {
        val log = robot.historycmdlist().lastOrNull { it.cmd.taskNo == taskNo}
        val cmd = log?.cmd
        when(cmd) {
            is TakeBoxCmd -> {
                if (state.stackingState?.contains("\"${cmd.boxId}\"") != true) {
                    logOnBeforeCommandDone(state, taskNo, "WARNING box not in stack: ${cmd.boxId}")
                    return false
                }
            }
            is ReleaseBoxCmd -> {
                if (state.stackingState?.contains("\"${cmd.boxId}\"") == true) {
                    logOnBeforeCommandDone(state, taskNo, "WARNING box still in stack: ${cmd.boxId}")
                    return false
                }
            }
            else -> {
                logOnBeforeCommandDone(state, taskNo, "WARNING cmd !in robot.history")
            }
        }
        return true
    }
    /**
     * Builds the event from the task log, including its current resultCode and errMsg as errcode
     * and errmsg.
     */
    fun raiseCommandResultEvent(tasklog: TaskLog, flag: TaskStateFlag) {
        logRaiseCommandResultEvent(tasklog, "taskno=${tasklog.taskNo} flag=$flag cmd=${tasklog.cmd}")
        EventBusService.raise(CommandResultEvent(tasklog.robotId, tasklog.taskId, tasklog.taskNo, flag).also {
            it.errcode = tasklog.resultCode
            it.errmsg = tasklog.errMsg
        })
    }
    /**
     * Each helper writes to the taskresult Influx table, tagged with the robot id, this object's
     * class name and a method label.
     */
    private fun logHandleTaskLogCreatedEvent(e: TaskLogCreatedEvent, m: Any?) = info(e.tasklog.robotId, "handleTaskLogCreatedEvent", m)
    private fun logHandleCommandResultMsg(msg: CommandResultMsg, m: Any?) = info(msg.robotId, "handleCommandResultMsg", m)
    private fun logPutResultEntry(robotid: Long, m: Any?) = info(robotid, "putResultEntry", m)
    private fun logHandleRobotStateMsg(state: RobotState, m: Any?) = info(state.robotId, "handleRobotStateMsg", m)
    private fun logOnBeforeCommandDone(state: RobotState, taskNo:Long, m: Any?) = info(state.robotId, "onBeforeCommandDone task=$taskNo", m)
    private fun logRaiseCommandResultEvent(tasklog: TaskLog, m: Any?) =info(tasklog.robotId, "raiseCommandResultEvent", m)
}
