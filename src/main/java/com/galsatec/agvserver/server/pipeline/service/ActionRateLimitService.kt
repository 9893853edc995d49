/*
 * Grants at most one run of an action class per robot within an interval, keyed by the class's
 * simple name and the robot id. tryAcquire atomically compares and updates the last grant time. On
 * refusal, logRateLimitedIfDue uses the same atomic pattern to allow one warning per key per
 * second. clear removes both records for a key.
 */
package com.galsatec.agvserver.server.pipeline.service

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

/**
 * agv 动作限流服务。
 * 限制同一 robot 的同一动作在 interval 内只放行一次，而非任何动作都限制。
 * * 设计：
 * 1. 仅进程内 thread-safe guava cache，重启丢失，重启即恢复可执行。
 * 2. 以 动作类 simpleName#robotId 为 key。
 */
object ActionRateLimitService {

    const val DEFAULT_INTERVAL_MILLIS = 3000L
    private const val KEY_TTL_MINUTES = 60L
    // 拒绝告警最小间隔：限流事件可高频（每轮重调上报都被拒），拒绝日志只按间隔单点采样
    private const val LOG_SAMPLE_MILLIS = 1000L

    /**
     * Records expire 60 minutes after the last grant, so an interval longer than that acts like 60
     * minutes.
     */
    private val lastGrantedAt: Cache<String, Long> = CacheBuilder.newBuilder()
        // 写入后 1 小时过期移除
        .expireAfterWrite(KEY_TTL_MINUTES, TimeUnit.MINUTES)
        .build<String, Long>()

    // 拒绝日志节流缓存：只记录“上次打日志的时间”，硬封顶 ~每 1000ms 一条，不做配额/补打/汇总
    private val lastLogAt: Cache<String, Long> = CacheBuilder.newBuilder()
        .expireAfterWrite(KEY_TTL_MINUTES, TimeUnit.MINUTES)
        .build<String, Long>()

    private fun keyOf(action: Class<*>, robotId: Long) = "${action.simpleName}#${robotId}"

    /**
     * 尝试获取放行许可。
     *
     * @return true 表示 interval 内首次放行（同时刷新时间窗）；false 表示距上次放行不足间隔，应限流。
     */
    fun tryAcquire(action: Class<*>, robotId: Long, intervalMillis: Long = DEFAULT_INTERVAL_MILLIS): Boolean {
        val key = keyOf(action, robotId)
        val intervalNanos = TimeUnit.MILLISECONDS.toNanos(intervalMillis)
        val now = Helpers.nanos()
        var granted = false
        // compute is atomic per key, so two concurrent callers cannot both be granted. On refusal
        // the old timestamp is kept, so the window does not slide. With 3000 ms, a grant at t=0 is
        // followed by a refusal at 2.9 s and a grant at 3.0 s.
        lastGrantedAt.asMap().compute(key) { _, lastGranted ->
            if (lastGranted == null || now - lastGranted >= intervalNanos) {
                granted = true
                now
            } else lastGranted
        }
        if (!granted) logRateLimitedIfDue(key, robotId, action, intervalMillis, now)
        return granted
    }

    /**
     * 清除限流记录，使下一次动作不必等满间隔。
     */
    fun clear(action: Class<*>, robotId: Long) {
        val key = keyOf(action, robotId)
        lastGrantedAt.invalidate(key)
        // Also resets log throttling, so the next refusal is logged at once.
        lastLogAt.invalidate(key)
    }

    /**
     * 拒绝日志按最小间隔采样写入：本地 compute 原子判定，每 key 每 ~1000ms 一条。
     * 到期时刷新时间戳并打日志，未到期则不打。
     */
    private fun logRateLimitedIfDue(key: String, robotId: Long, action: Class<*>, intervalMillis: Long, now: Long) {
        val minGapNanos = TimeUnit.MILLISECONDS.toNanos(LOG_SAMPLE_MILLIS)
        var log = false
        // With refusals at 0, 0.4 and 1.0 seconds, only those at 0 and 1.0 seconds are logged.
        lastLogAt.asMap().compute(key) { _, lastLog ->
            if (lastLog == null || now - lastLog >= minGapNanos) {
                log = true
                now
            } else lastLog
        }
        if (!log) return
        InfluxLogger.log(
            InfluxTable.robot,
            robotId,
            action.simpleName,
            "tryAcquire",
            "WARNING rate limited intervalMs=$intervalMillis"
        )
    }
}
