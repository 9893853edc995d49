/*
 * Keeps per-robot timestamp histories, in nanoseconds, in two Guava caches keyed by robot id.
 * addCheckLog feeds the error-mark history, which recheckMarkLog tests for a burst of errors.
 * addSentLog feeds the sent-command history, which isEnoughTimeSinceLastSent uses to space out
 * repeated sends.
 */
package com.galsatec.agvserver.server.dutystate

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.common.Helpers
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

/**
 * AGV自动复位的逻辑
 */
object AutoResetLoggingService {
    /**
     * An entry drops after an hour with no read or write, so a robot that has been idle starts
     * over with an empty history.
     */
    private val gMarkLogCache: Cache<Long, SizeLimitedQueue<Long>> = CacheBuilder.newBuilder()
        .expireAfterAccess(1, TimeUnit.HOURS)
        .build()

    private val gSentLogCache: Cache<Long, SizeLimitedQueue<Long>> = CacheBuilder.newBuilder()
        .expireAfterAccess(1, TimeUnit.HOURS)
        .build()

    // 记录报错, 可能连续报错
    fun addCheckLog(robotid: Long) {
        getMarkLogs(robotid).push(Helpers.nanos())
    }

    // 检查是否有: 在seconds秒内, 累计出现次数达到hits次
    fun recheckMarkLog(robotid: Long, seconds: Int = 10, hits: Int = 5): Boolean {
        val q = getMarkLogs(robotid)
        // With the default 10 seconds, since is now minus 10,000,000,000 ns. A burst then needs
        // all 5 entries from tail(5) to be strictly later than that.
        val since = Helpers.nanos() - TimeUnit.SECONDS.toNanos(seconds.toLong())
        val logs = q.tail(hits)
        if(logs.size < hits)
            return false
        return logs.all{ it > since }
    }

    private fun getMarkLogs(robotid: Long): SizeLimitedQueue<Long> {
        return gMarkLogCache.get(robotid) { SizeLimitedQueue<Long>(16) }
    }

    private fun getSentLogs(robotid: Long): SizeLimitedQueue<Long> {
        return gSentLogCache.get(robotid) { SizeLimitedQueue<Long>(16) }
    }

    // 最近一次发送的指令, 需要在seconds秒之前才可以再次发送
    // seconds默认为60秒
    fun isEnoughTimeSinceLastSent(robotid: Long, seconds: Long = 60): Boolean {
        val q = getSentLogs(robotid)
        val last_sent_time = q.tail()
            ?: return true // 如果没有发送过, 那么满足条件
        return last_sent_time < Helpers.nanos() - TimeUnit.SECONDS.toNanos(seconds)
    }

    // 记录指令发送时间
    fun addSentLog(robotid: Long) {
        getSentLogs(robotid).push(Helpers.nanos())
    }
}
