/*
 * Collects per-robot daily status samples in memory and periodically writes them to the database.
 * run starts the service at most once, checks that it is enabled, logs the configured intervals
 * and raises an afterRun event. The two afterRunThen_ methods each start a timer: one samples at
 * the sample interval, the other flushes at the flush interval. Sampling adds to buckets keyed by
 * robot and day and purges old rows once per new day. Flushing takes a snapshot of the buckets,
 * clears them and writes the snapshot, then puts it back if the write fails; both steps
 * synchronize on the shared buckets map.
 */
package com.galsatec.agvserver.server.dailystat

import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.schedule.RobotStateWatchService
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.time.DateExtention
import com.galsatec.common.timer.TimerService
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object AgvDailyStatusService : Runnable {

    /**
     * Set by the first run call and never reset, so later calls return at once, even when the
     * service turned out to be disabled.
     */
    private val runflag = AtomicBoolean(false)

    /**
     * Keyed by AgvDailyStatusBucket.keyOf(robotId, date); sampling fills it and flushing empties
     * it.
     */
    private val buckets = ConcurrentHashMap<String, AgvDailyStatusBucket>()

    /**
     * Day id of the last purge, compared with today's id on every sample to detect a new day.
     */
    private val lastpurgedate = AtomicReference("")

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, 0L, this::class.java.simpleName, method, msg)
    }

    private fun raise(e: String, vararg args: Any?) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {

        // compareAndSet lets only the first caller go on; any concurrent or later call returns
        // here.
        if (!runflag.compareAndSet(false, true)) return

        if (!RCSEnv.enabled(this::class.java.simpleName)) {
            log("run", "skipped: ${this::class.java.simpleName} not in RCS_ENABLED_SERVICES")
            return
        }

        log(
            "run", mapOf(
                "sampleSeconds" to RCSEnv.RCS_DAILY_STAT_SAMPLE_SECONDS,
                "flushSeconds" to RCSEnv.RCS_DAILY_STAT_FLUSH_SECONDS,
                "keepDays" to RCSEnv.RCS_DAILY_STAT_KEEP_DAYS
            )
        )

        raise("afterRun")

    }


    fun afterRunThen_100_toStartSampling() {

        // Each timer gets its own flag, so sampling and flushing are gated separately.
        val opened = Mutable(false)
        TimerService.timer(TimeUnit.SECONDS.toMillis(RCSEnv.RCS_DAILY_STAT_SAMPLE_SECONDS)) {

            Helpers.launchwhenidle(opened, true) {

                // Throwable is caught so a failing sample is only logged as a warning.
                try {
                    toSampleOnce()
                } catch (ex: Throwable) {
                    log("toSampleOnce", "WARNING ${ex.message}")
                }
            }

            true
        }
    }

    fun afterRunThen_200_toStartFlushing() {

        val opened = Mutable(false)
        TimerService.timer(TimeUnit.SECONDS.toMillis(RCSEnv.RCS_DAILY_STAT_FLUSH_SECONDS)) {

            Helpers.launchwhenidle(opened, true) {

                try {
                    toFlush()
                } catch (ex: Throwable) {
                    log("toFlush", "WARNING ${ex.message}")
                }
            }

            true
        }
    }

    /**
     * 每次采样: 累加 + 跨天清理.
     */
    private fun toSampleOnce() {

        // Computed once so accumulation and the purge check use the same day id.
        val todayid = LocalDate.now().format(DateExtention.GFormat2Day)
        val sampled = AgvDailyStatusSampler.accumulate(
            buckets,
            todayid,
            RCSEnv.RCS_DAILY_STAT_SAMPLE_SECONDS.toInt(),
            RobotInfoService.all(),
            { robotid -> robotStateOf(robotid) },
            { robotid -> isRobotOnline(robotid) },
        )

        // The purge runs after accumulation, so the first sample of a new day is counted before
        // old rows are deleted.
        toPurgeIfNewDay(todayid)

        log("toSampleOnce", "date=$todayid sampled=$sampled buckets=${buckets.size}")
    }

    /**
     * 每天第一次过新的 todayid 跑一次旧数据删除.
     */
    private fun toPurgeIfNewDay(todayid: String) {

        val last = lastpurgedate.get()
        // Fast path: most samples fall on an already-purged day and return here.
        if (last == todayid) return
        // compareAndSet makes sure that, when two callers see the same new day, only one of them
        // purges.
        if (!lastpurgedate.compareAndSet(last, todayid)) return

        // With KEEP_DAYS 30, keepfrom is today minus 30 days, and older rows are passed to
        // purgeBefore for deletion.
        val keepfrom = LocalDate.now().minusDays(RCSEnv.RCS_DAILY_STAT_KEEP_DAYS)
            .format(DateExtention.GFormat2Day)

        val deleted = AgvDailyStatusDAO.purgeBefore(keepfrom)

        log("toPurgeIfNewDay", "keepFrom=$keepfrom deleted=$deleted")
    }

    /**
     * 消费当前 buckets snapshot, 写入 DB.
     * DAO 回 false 就把这批 snapshot 原样 requeue 回 buckets,
     * 下次 flush 再试, 避免数据丢失.
     */
    private fun toFlush() {

        // synchronized 只包住 snapshot+clear. addAll (DB 写) 放外面不阻塞 toSampleOnce.
        val snapshot = synchronized(buckets) {
            val list = buckets.values.toList()
            buckets.clear()
            list
        }

        // Nothing has been sampled since the last flush, so no DAO call is made.
        if (snapshot.isEmpty()) return

        val ok = AgvDailyStatusDAO.addAll(snapshot)
        if (!ok) {
            // The requeue is locked so it does not interleave with the snapshot-and-clear step of
            // another flush or with clearBuckets.
            synchronized(buckets) {
                AgvDailyStatusSampler.requeue(buckets, snapshot)
            }
            log("toFlush", "WARNING size=${snapshot.size} requeued")
            return
        }

        log("toFlush", "size=${snapshot.size} ok")
    }

    fun bucketCount(): Int = buckets.size

    /**
     * Returns null when the robot has no in-memory bucket for that date, for example right after a
     * successful flush.
     */
    fun bucketOf(robotId: Long, createDate: String): AgvDailyStatusBucket? =
        buckets[AgvDailyStatusBucket.keyOf(robotId, createDate)]

    fun clearBuckets() {
        synchronized(buckets) { buckets.clear() }
    }

    /**
     * Runs one sample or flush cycle directly on the caller's thread, without the timers or the
     * enabled check.
     */
    fun sampleOnceForTest() = toSampleOnce()

    fun flushOnceForTest() = toFlush()

    private fun robotStateOf(robotid: Long): RobotState? =
        RobotStateWatchService.getRobotState(robotid)

    private fun isRobotOnline(robotid: Long): Boolean =
        RobotStateWatchService.isOnline(robotid)
}
