/*
 * Keeps recent AGV inner-stack snapshots, per robot id, and box take/put notifications, per task
 * id, in two caches of bounded queues, and writes each new record to a database or to local log
 * files. run() raises "afterRun" only once. The afterRunThen_ steps start the database loop,
 * reload history into the caches, and hook the events that create new records. RCSEnv.haLogToDb()
 * picks the same backend for both reading and writing. Records are read back by the tag prefixes
 * that stackTag and notifyTag build, so the loaders depend on that naming.
 */
package com.galsatec.agvserver.server.hacluster

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.event.AfterInnerStackChangedEvent
import com.galsatec.agvserver.server.event.AfterNotifyPuttingDoneEvent
import com.galsatec.agvserver.server.event.AfterNotifyTakingDoneEvent
import com.galsatec.agvserver.server.hacluster.taskbinding.BatchPickingTaskBindingHandler
import com.galsatec.agvserver.server.hacluster.taskbinding.IOSwapTaskBindingHandler
import com.galsatec.agvserver.server.hacluster.taskbinding.ITaskBindingHandler
import com.galsatec.agvserver.server.ioswap.IOSwapOPFlag
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.stacklog.AgvStackLog
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.json.GsonLib
import com.galsatec.common.strings.isJson
import com.galsatec.common.time.DateExtention
import com.google.common.cache.CacheBuilder
import java.io.File
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

// 记录 agv 内部堆栈变化与箱子通知消息（写入本地文件或数据库），重启时从日志恢复至内存。
object AgvStateLoggingService: Runnable
{
    // Caps each robot's stack queue and also limits how many records are fetched per stack tag
    // from the database.
    const val CAP_STACK_LOG = 128
    const val CAP_NOTIFY_LOG = 20
    // compareAndSet lets only the first caller of run() raise "afterRun", even when several
    // threads call it at once.
    private val runflag = AtomicBoolean(false)
    // Keyed by robot id. Guava's expireAfterWrite counts only cache inserts, so pushing into an
    // existing queue does not reset its 8-hour expiry.
    private val gStackLogs = CacheBuilder.newBuilder().expireAfterWrite(8, TimeUnit.HOURS).build<Long, SizeLimitedQueue<AgvStackLog>>()
    private val gAfterBindingHandlers = arrayOf<ITaskBindingHandler>(IOSwapTaskBindingHandler, BatchPickingTaskBindingHandler)
    // Keyed by task id, with the same 8-hour expiry rule as the stack cache.
    private val gNotifyLogs = CacheBuilder.newBuilder().expireAfterWrite(8, TimeUnit.HOURS).build<Long, SizeLimitedQueue<BoxNotifyLog>>()


    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    fun log(robotid: Long, method: String, msg: Any?) {
        // Robot id 0 means a service-wide message, so it goes to the root table instead of a robot
        // table.
        if (robotid == 0L) {
            InfluxLogger.log(InfluxTable.root, 0, javaClass.simpleName, method, msg)
        } else {
            InfluxLogger.log(InfluxTable.robot, robotid, javaClass.simpleName, method, msg)
        }
    }


    override fun run() {
        if (!runflag.compareAndSet(false, true)) return

        raise("afterRun")
    }


    // 启动 LogDAO 主循环
    fun afterRunThen_050_toStartLogDAO() {
        // 仅当配置数据库连接信息时，将日志发送至数据库
        if (!RCSEnv.haLogToDb()) return

        // With no database configured, writeLog uses files and no DAO loop is started.
        HAClusterLogDAO.startMainLoop()
    }


    // Returns null when the robot has no entry or its entry has expired.
    fun getAgvStackLogs(robotId: Long): SizeLimitedQueue<AgvStackLog>? {
        return gStackLogs.getIfPresent(robotId)
    }

    fun getTaskNotifyLogs(taskId: Long): SizeLimitedQueue<BoxNotifyLog>? {
        return gNotifyLogs.getIfPresent(taskId)
    }

    // 读取历史日志，恢复至内存
    fun afterRunThen_100_toLoadAgvLogs() {
        if (RCSEnv.haLogToDb()) {
            toLoadAgvLogsFromDb()
        } else {
            toLoadAgvLogsFromFile()
        }
    }

    fun toLoadAgvLogsFromDb() {
        // Start of the reload window. For example, with RCS_HA_LOG_HOURS = 8 at 10:00, since is
        // 02:00 the same day.
        val since = LocalDateTime.now().minusHours(RCSEnv.RCS_HA_LOG_HOURS.toLong()).format(DateExtention.gFormat2Second)
        try {
            // 列出需读取的日志标签
            val tags = HAClusterLogDAO.listTags(since)
            if (tags.isEmpty()) {
                toLoadAgvLogsFromDb_log("since=$since tags=0")
                return
            }

            // 取出AgvStackLog、取出BoxNotifyLog，两种日志。
            val gStackLog = AgvStackLog::class.simpleName!!
            val gNotifyLog = BoxNotifyLog::class.simpleName!!

            // 读取 AgvStackLog
            val stacklogs = mutableListOf<AgvStackLog>()
            // Stack tags start with the class simple name, matching the prefix that stackTag
            // writes.
            for(tag in tags.filter { it.startsWith(gStackLog) }) {
                val records = HAClusterLogDAO.listContents(tag, since, CAP_STACK_LOG)
                for (line in records) {
                    val log = parseAgvStackLog(line) ?: continue
                    stacklogs.add(log)
                }
            }

            // Records from several tags are merged per robot. They are then sorted by timestamp
            // string, with null sorting first as "", so each queue receives them oldest first.
            for ((robotid, list) in stacklogs.groupBy { it.robotId }) {
                val q = gStackLogs.get(robotid) { SizeLimitedQueue(CAP_STACK_LOG) }
                for (it in list.sortedBy { it.timestamp ?: "" }) {
                    q.push(it)
                }
            }

            // 读取 BoxNotifyLog
            var notifycount = 0
            for(tag in tags.filter { it.startsWith(gNotifyLog) }) {
                // All tasks share one notify tag per node, so the whole window is read and each
                // task's queue keeps its newest CAP_NOTIFY_LOG.
                val records = HAClusterLogDAO.listContents(tag, since, Int.MAX_VALUE)
                for (line in records) {
                    val notifylog = parseBoxNotifyLog(line) ?: continue
                    // A task's queue is created on first use, so only tasks that have valid
                    // records get an entry.
                    val q = gNotifyLogs.get(notifylog.taskId) { SizeLimitedQueue(CAP_NOTIFY_LOG) }
                    q.push(notifylog)
                    notifycount += 1
                }
            }

            toLoadAgvLogsFromDb_log("since=$since tags=${tags.size} stacks=${stacklogs.size} notifies=$notifycount")
        } catch (err: Throwable) {
            // Any failure stops the whole reload and is only logged. Queues filled before the
            // failure stay in the cache.
            toLoadAgvLogsFromDb_log("WARNING since=$since ${err.message}")
        }
    }

    fun toLoadAgvLogsFromFile() {
        // 打开日志目录
        toLoadAgvLogsFromFile_log("begin")
        val logdir = RCSEnv.RCS_HA_LOG_DIR
        // A blank directory setting skips the reload; writeLog would also pass this blank
        // directory to the logger creator.
        if (logdir.isBlank()) {
            toLoadAgvLogsFromFile_log("WARNING RCS_HA_LOG_DIR is blank")
            return
        }

        try {
            val directory = File(logdir)
            if (!directory.exists() || !directory.isDirectory) {
                toLoadAgvLogsFromFile_log("WARNING directory does not exist or is not a directory: $logdir")
                return
            }

            // 列出全部 .log 文件并按修改时间排序
            val logFiles = directory
                .listFiles { file ->
                    file.isFile && file.extension == "log"
                }
                ?.sortedBy { it.lastModified() }

            // An empty directory returns without logging anything further.
            if (logFiles.isNullOrEmpty()) return

            val gAgvStateLog = AgvStackLog::class.simpleName!!
            val gBoxNotifyLog = BoxNotifyLog::class.simpleName!!

            // 读所有日志记录
            for (file in logFiles) {
                // The file name prefix picks the parser. Other .log files are ignored.
                if (file.name.startsWith(gAgvStateLog)) {
                    // 一行一条AgvStateLog
                    toLoadAgvStateLog(file)
                } else if (file.name.startsWith(gBoxNotifyLog)) {
                    toLoadBoxNotifyLog(file)
                }
            }
        } catch (err: Throwable) {
            toLoadAgvLogsFromFile_log("WARNING ${err.message}")
        }
    }


    // 一行一条AgvStateLog
    fun toLoadAgvStateLog(file: File) {
        toLoadAgvStateLog_log(file, "begin")
        try {
            // readLines loads the whole file at once. If reading fails, records already pushed
            // from this file stay cached.
            for (line in file.readLines()) {
                val log = parseAgvStackLog(line) ?: continue
                val q = gStackLogs.get(log.robotId) { SizeLimitedQueue(CAP_STACK_LOG) }
                q.push(log)
            }
        } catch (err: Throwable) {
            toLoadAgvStateLog_log(file, "WARNING ${err.message}")
        }
    }


    // Returns null for blank or non-JSON lines, for a failed parse, for robot id 0 and for an
    // empty stack list. Only a failed parse is logged.
    fun parseAgvStackLog(line: String): AgvStackLog? {
        if (line.isBlank()) return null
        if (!isJson(line)) return null
        val log = try {
            GsonLib.toObject(line, AgvStackLog::class.java)
        } catch (err: Throwable) {
            parseAgvStackLog_log("WARNING ${err.message}")
            return null
        }
        // Gson can yield null, for example for the JSON literal null, so a result of null is
        // checked as well as a thrown exception.
        if (log == null) return null
        if (log.robotId == 0L) return null
        if (log.stackList.isNullOrEmpty()) return null
        return log
    }


    // 一行一条BoxNotifyLog
    fun toLoadBoxNotifyLog(file: File) {
        toLoadBoxNotifyLog_log(file, "begin")
        try {
            for (line in file.readLines()) {
                val log = parseBoxNotifyLog(line) ?: continue
                val q = gNotifyLogs.get(log.taskId) { SizeLimitedQueue(CAP_NOTIFY_LOG) }
                q.push(log)
            }
        } catch (err: Throwable) {
            toLoadBoxNotifyLog_log(file, "WARNING ${err.message}")
        }
    }


    // Rejects the same kinds of bad lines as parseAgvStackLog.
    fun parseBoxNotifyLog(line: String): BoxNotifyLog? {
        if (line.isBlank()) return null
        if (!isJson(line)) return null
        val log = try {
            GsonLib.toObject(line, BoxNotifyLog::class.java)
        } catch (err: Throwable) {
            parseBoxNotifyLog_log("WARNING ${err.message}")
            return null
        }
        if (log == null) return null
        // A record needs positive robot, task and item ids plus a box code, or it is dropped.
        if (log.robotId <= 0 || log.taskId <= 0 || log.itemId <= 0) return null
        if (log.boxcode.isNullOrEmpty()) return null
        return log
    }

    // 挂接全部需要记录的事件
    fun afterRunThen_200_toHookEvents() {
        log(0L, "toHookEvents", "begin")
        // Hooking comes after the reload, so new records are pushed on top of the restored
        // history.
        EventBusService.hook(AfterInnerStackChangedEvent::class, ::onInnerStackChanged)
        EventBusService.hook(AfterNotifyTakingDoneEvent::class, ::onNotifyTakingDone)
        EventBusService.hook(AfterNotifyPuttingDoneEvent::class, ::onNotifyPuttingDone)
    }


    // 内部状态变化
    fun onInnerStackChanged(e: AfterInnerStackChangedEvent) {
        val state = e.newstate
        // The snapshot is built from the event's new state and serialized whole.
        val log = AgvStackLog().set(state)
        val json = GsonLib.toJson(log)
        writeLog(stackTag(log.robotId), json)
    }


    // Builds a tag such as "AgvStackLog-007-<node id>" for robot 7. padStart only pads, so robot
    // 1234 stays "1234".
    fun stackTag(robotId: Long) = "${AgvStackLog::class.simpleName}-${robotId.toString().padStart(3, '0')}-${RCSEnv.RCS_HA_NODE_ID}"
    // One tag per node covers every task, which is why the database reload reads that tag without
    // a record limit.
    fun notifyTag() = "${BoxNotifyLog::class.simpleName}-${RCSEnv.RCS_HA_NODE_ID}"


    // 写日志。可写本地文件，或存入数据库。
    fun writeLog(tag: String, json: String) {
        if (RCSEnv.haLogToDb()) {
            // The database path returns early, so a record goes to only one backend.
            HAClusterLogDAO.append(tag, json)
            return
        }

        // A logger is fetched per tag, with the directory and hour settings passed in on each
        // call.
        val logger = HALoggerCreatorService.get(tag, RCSEnv.RCS_HA_LOG_DIR, RCSEnv.RCS_HA_LOG_HOURS)
        logger.info(json)
    }


    fun onNotifyTakingDone(e: AfterNotifyTakingDoneEvent) {
        val log = BoxNotifyLog()
        log.robotId = e.robotId
        log.taskId = e.taskId
        log.itemId = e.itemId
        log.boxcode = e.boxcode
        // Taking and putting records share one tag and differ only in opflag.
        log.opflag = IOSwapOPFlag.ioswaptaking.code
        val json = GsonLib.toJson(log)
        writeLog(notifyTag(), json)
    }

    fun onNotifyPuttingDone(e: AfterNotifyPuttingDoneEvent) {
        val log = BoxNotifyLog()
        log.robotId = e.robotId
        log.taskId = e.taskId
        log.itemId = e.itemId
        log.boxcode = e.boxcode
        log.opflag = IOSwapOPFlag.ioswapputting.code
        val json = GsonLib.toJson(log)
        writeLog(notifyTag(), json)
    }

    // These helpers send loader diagnostics to the root table under robot id 0.
    private fun toLoadAgvLogsFromDb_log(msg: Any?) = log(0, ::toLoadAgvLogsFromDb.name, msg)

    // Uses the literal name "toLoadAgvLogs" rather than the function reference the other helpers
    // use.
    private fun toLoadAgvLogsFromFile_log(msg: Any?) = log(0, "toLoadAgvLogs", msg)

    private fun toLoadAgvStateLog_log(file: File, msg: Any?) = log(0, "${::toLoadAgvStateLog.name} file=${file.name}", msg)

    private fun parseAgvStackLog_log(msg: Any?) = log(0, ::parseAgvStackLog.name, msg)

    private fun toLoadBoxNotifyLog_log(file: File, msg: Any?) = log(0, "${::toLoadBoxNotifyLog.name} file=${file.name}", msg)

    private fun parseBoxNotifyLog_log(msg: Any?) = log(0, ::parseBoxNotifyLog.name, msg)
}
