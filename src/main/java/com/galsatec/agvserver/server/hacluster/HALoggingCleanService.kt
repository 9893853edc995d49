/*
 * Deletes old HA log rows from the database and old .log files from RCS_HA_LOG_DIR. run raises
 * afterRun only the first time. afterRunThen_100_toStartCleaning gives TimerService a 60-second
 * interval and a callback that cleans and returns true. Both cleaners keep RCS_HA_LOG_HOURS plus a
 * 5-minute grace. Each catches its own errors, so a failure is only logged.
 */
package com.galsatec.agvserver.server.hacluster

import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.time.DateExtention
import com.galsatec.common.timer.TimerService
import java.io.File
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

// 1、清理数据库数据，只保留最近几个小时（RCS_HA_LOG_HOURS）的日志。
// 2、清理文件日志，只保留最近几个小时（RCS_HA_LOG_HOURS）的日志。
object HALoggingCleanService: Runnable {
  private val runflag= AtomicBoolean(false)
  fun raise(e: String, vararg args: Any)=com.galsatec.common.eventing.EventHelper.raise(this, e, *args)
  fun log(method: String, msg: Any?)=InfluxLogger.log(InfluxTable.root, 0L,javaClass.simpleName, method, msg)

  override fun run() {
    if (!runflag.compareAndSet(false,true))
      return
    raise("afterRun")
  }

  fun afterRunThen_100_toStartCleaning() {
    log("toStartCleaning","begin")
    TimerService.timer(TimeUnit.SECONDS.toMillis(60)) { _ ->
      toCleanLogs()
      true
    }
  }
  fun toCleanLogs() {
    // The database purge runs only when haLogToDb is set; file cleaning runs on every call.
    if (RCSEnv.haLogToDb())
      toCleanDbLogs()
    toCleanLogFiles()
  }
  const val CLEAN_GRACE_MINUTES= 5L // 5分钟宽限，多保留一会儿日志。
  fun toCleanDbLogs() {
    val r= kotlin.runCatching {
      // Example: with RCS_HA_LOG_HOURS 4 at 12:00, the cutoff is 07:55, formatted with
      // GFormat2Second and passed to purge.
      val toldestTimestamp= LocalDateTime.now().minusHours(RCSEnv.RCS_HA_LOG_HOURS.toLong()).minusMinutes(CLEAN_GRACE_MINUTES).format(DateExtention.GFormat2Second)
      HAClusterLogDAO.purge(toldestTimestamp)
    }
    // On success, logs the value purge returned as the row count.
    if (r.isFailure) logCleanDb("WARNING ${r.exceptionOrNull()?.message}")
    else logCleanDb("purged rows=${r.getOrNull()}")
  }
  fun toCleanLogFiles() {
    val logdir= RCSEnv.RCS_HA_LOG_DIR
    if (logdir.isBlank()) {
      logCleanFiles("WARNING RCS_HA_LOG_DIR is blank")
      return
    }
    val r= kotlin.runCatching {
      val directory = File(logdir)
      if (!directory.exists() || !directory.isDirectory) {
        logCleanFiles("WARNING directory does not exist or is not a directory: $logdir")
        // runCatching is inline, so this return leaves toCleanLogFiles itself and skips the
        // failure check below.
        return
      }
      val currentTime = System.currentTimeMillis()
      // Only plain files directly in the directory whose extension is exactly "log" are
      // considered, rolled hourly files included. listFiles gives null if the directory can't be
      // read, and the elvis then returns from the method.
      val logFiles = directory.listFiles { file ->
        file.isFile && file.extension == "log"
      } ?: return // 如果没有文件，直接返回

      val maxHours = RCSEnv.RCS_HA_LOG_HOURS
      // Example: 4 hours gives 14,400,000 + 300,000 = 14,700,000 ms.
      val maxMillis = TimeUnit.HOURS.toMillis(maxHours.toLong()) + TimeUnit.MINUTES.toMillis(CLEAN_GRACE_MINUTES)

      for (file in logFiles) {
        val lastModifiedTime = file.lastModified()
        val diffInMillis = currentTime - lastModifiedTime

        // Age is measured from last-modified time, so a file still being written is never old
        // enough to delete.
        if (diffInMillis > maxMillis) {
          if (file.delete()) logCleanFiles("deleted file: ${file.name}")
          else logCleanFiles("WARNING failed to delete file: ${file.name}")
        }
      }

    }
    if (r.isFailure) logCleanFiles("WARNING failed to clean logs: ${r.exceptionOrNull()?.message}")
  }
  private fun logCleanDb(msg: Any?)= log("toCleanDbLogs",msg)
  private fun logCleanFiles(msg: Any?)= log("toCleanLogFiles",msg)
}
