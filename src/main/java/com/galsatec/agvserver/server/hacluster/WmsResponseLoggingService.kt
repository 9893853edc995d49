/*
 * Keeps a per-robot in-memory history of WMS response records and writes each new record to a
 * database log or a file log, depending on RCSEnv.haLogToDb(). run() only raises an afterRun
 * event, once per process, and the afterRunThen_ methods start the log DAO, reload history, and
 * hook WmsResponseEvent. Reloaded lines pass through parseWmsResponseLog before they are cached.
 * Live events are cached and also written out. The two query methods scan one robot's cached
 * records to tell whether a box was already reported as taken or put for a WMS task.
 */
package com.galsatec.agvserver.server.hacluster

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.ioswap.WmsAPI
import com.galsatec.agvserver.server.ioswap.event.WmsResponseEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.json.GsonLib
import com.galsatec.common.strings.isJson
import com.galsatec.common.time.DateExtention
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.io.File
import java.io.FileFilter
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object WmsResponseLoggingService : Runnable {
    const val CAP_WMS_LOG = 128
    private val runflag = AtomicBoolean(false)
    /**
     * The key is the robot id. A queue is created only by the get loader and later pushes don't
     * replace the entry, so expireAfterWrite drops a robot's whole queue 8 hours after it was
     * created, not 8 hours after its last push.
     */
    private val gWmsLogs: Cache<Long, SizeLimitedQueue<WmsResponseLog>> =
        CacheBuilder.newBuilder().expireAfterWrite(8, TimeUnit.HOURS).build()

    fun raise(e: String, vararg args: Any?) {
        EventHelper.raise(this, e, *args)
    }

    fun log(robotid: Long, method: String, msg: Any?) {
        // Robot id 0 means a service-wide message, so it goes to the root table instead of a robot
        // table.
        if (robotid == 0L) InfluxLogger.log(InfluxTable.root, 0, javaClass.simpleName, method, msg)
        else InfluxLogger.log(InfluxTable.robot, robotid, javaClass.simpleName, method, msg)
    }

    override fun run() {
        // Only the first call flips the flag, so later calls return without raising afterRun
        // again.
        if (!runflag.compareAndSet(false, true)) {
            return
        }

        raise("afterRun")
    }

    // --- afterRun ---

    fun afterRunThen_050_toStartLogDAO() {
        if (!RCSEnv.haLogToDb()) return
        HAClusterLogDAO.startMainLoop()
    }

    fun afterRunThen_100_toLoadWmsLogs() {
        if (RCSEnv.haLogToDb()) toLoadWmsLogsFromDb()
        else toLoadWmsLogsFromFile()
    }

    private fun logToLoadDb(msg: Any?) = log(0, "toLoadWmsLogsFromDb", msg)
    private fun logToLoadFile(msg: Any?) = log(0, "toLoadWmsLogs", msg)

    // --- DB ---

    fun toLoadWmsLogsFromDb() {
        // The cutoff is RCS_HA_LOG_HOURS before now. For example, 8 hours at 14:00 gives a cutoff
        // of 06:00 that day, formatted to the second.
        val since = LocalDateTime.now()
            .minusHours(RCSEnv.RCS_HA_LOG_HOURS.toLong())
            .format(DateExtention.gFormat2Second)
        runCatching {
            val tags = HAClusterLogDAO.listTags(since)
            // The string returned from the block becomes the message logged by onSuccess.
            if (tags.isEmpty()) return@runCatching "since=$since tags=0"

            val gWmsLog = WmsResponseLog::class.simpleName!!
            var count = 0
            // Only tags that begin with the class name are read, which matches the tags that
            // wmsTag builds.
            tags.filter { it.startsWith(gWmsLog) }.forEach { tag ->
                HAClusterLogDAO.listContents(tag, since, CAP_WMS_LOG).forEach { line ->
                    val log = parseWmsResponseLog(line) ?: return@forEach
                    gWmsLogs.get(log.robotid) { SizeLimitedQueue(CAP_WMS_LOG) }.push(log)
                    count++
                }
            }
            "since=$since tags=${tags.size} wmslogs=$count"
        }
            .onSuccess { msg -> logToLoadDb(msg) }
            .onFailure { logToLoadDb("WARNING since=$since ${it.message}") }
    }

    // --- FILE ---

    fun toLoadWmsLogsFromFile() {
        logToLoadFile("begin")
        val logdir = RCSEnv.RCS_HA_LOG_DIR
        if (logdir.isBlank()) {
            logToLoadFile("WARNING RCS_HA_LOG_DIR is blank")
            return
        }

        runCatching {
            val directory = File(logdir)
            if (!directory.exists() || !directory.isDirectory) {
                logToLoadFile("WARNING directory does not exist or is not a directory: $logdir")
                // This return leaves toLoadWmsLogsFromFile itself, because runCatching is inline.
                return
            }
            val logFiles = directory.listFiles(FileFilter { it.isFile && it.extension == "log" })
                ?.sortedBy { it.lastModified() }
            if (logFiles.isNullOrEmpty()) {
                return
            }

            WmsResponseLog::class.simpleName?.let { gWmsResponseLog ->
                logFiles.filter { it.name.startsWith(gWmsResponseLog) }
                    .forEach { toLoadWmsResponseLog(it) }
            }
        }.onFailure { logToLoadFile("WARNING ${it.message}") }
    }

    private fun logToLoadResponse(file: File, msg: Any?) = log(0, "toLoadWmsResponseLog file=${file.name}", msg)

    fun toLoadWmsResponseLog(file: File) {
        logToLoadResponse(file, "begin")
        runCatching {
            file.readLines().forEach { line ->
                val log = parseWmsResponseLog(line) ?: return@forEach
                gWmsLogs.get(log.robotid) { SizeLimitedQueue(CAP_WMS_LOG) }.push(log)
            }
        }.onFailure { logToLoadResponse(file, "WARNING ${it.message}") }
    }

    private fun logParse(msg: Any?) = log(0, "parseWmsResponseLog", msg)

    /**
     * A line is rejected if it is blank, not JSON, fails to parse, or has robot id 0, an Unknown
     * API or an empty box code. For example, a valid JSON line with robotid 0 returns null.
     */
    fun parseWmsResponseLog(line: String): WmsResponseLog? {
        if (line.isBlank()) return null

        if (!line.isJson()) return null

        val log = runCatching { GsonLib.toObject(line, WmsResponseLog::class.java) }
            .onFailure { logParse("WARNING ${it.message}") }
            .getOrNull()
            ?: return null

        if (log.robotid == 0L) return null
        if (log.api == WmsAPI.Unknown) return null
        if (log.boxcode.isNullOrEmpty()) return null

        return log
    }

    // --- events ---

    fun afterRunThen_100_toHookEvents() {
        log(0, "toHookEvents", "begin")
        EventBusService.hook(WmsResponseEvent::class, ::onWmsResponseEvent)
    }

    fun onWmsResponseEvent(e: WmsResponseEvent) {
        val log = WmsResponseLog().set(e)
        gWmsLogs.get(log.robotid) { SizeLimitedQueue(CAP_WMS_LOG) }.push(log)
        val json = GsonLib.toJson(log)
        writeLog(wmsTag(e.robotid), json)
    }

    /**
     * For robot 7 the tag is "WmsResponseLog-007-" followed by the node id. padStart only pads, so
     * robot 1234 keeps all four digits.
     */
    fun wmsTag(robotId: Long): String =
        WmsResponseLog::class.simpleName + "-" + robotId.toString().padStart(3, '0') + "-" + RCSEnv.RCS_HA_NODE_ID

    fun writeLog(tag: String, json: String) {
        if (RCSEnv.haLogToDb()) {
            HAClusterLogDAO.append(tag, json)
            return
        }

        // The logger is looked up by tag, so each robot on each node gets its own log.
        val logger = HALoggerCreatorService[tag, RCSEnv.RCS_HA_LOG_DIR, RCSEnv.RCS_HA_LOG_HOURS]
        logger.info(json)
    }

    // --- queries ---

    fun hasNotifiedTakingBox(robotId: Long, wmsTaskId: Long, boxCode: String?): Boolean {
        // A robot with no cached queue, or one that has expired, counts as not notified.
        val ls = gWmsLogs.getIfPresent(robotId) ?: return false
        // A box counts as taken after a BoxTakenNotify, or after a TaskStatusNotify with status
        // EXECUTING, for the same task and box. Box codes are compared with ==, so a null boxCode
        // matches only records whose boxcode is null.
        return ls.any {
            (it.api == WmsAPI.BoxTakenNotify || (it.api == WmsAPI.TaskStatusNotify && it.status == "EXECUTING"))
                    && it.wmstaskid == wmsTaskId && it.boxcode == boxCode
        }
    }

    fun hasNotifiedPuttingBox(robotId: Long, wmsTaskId: Long, boxCode: String?): Boolean {
        val ls = gWmsLogs.getIfPresent(robotId) ?: return false
        return ls.any {
            (it.api == WmsAPI.BoxPuttedNotify || (it.api == WmsAPI.TaskStatusNotify && it.status == "COMPLETE"))
                    && it.wmstaskid == wmsTaskId && it.boxcode == boxCode
        }
    }
}
