/*
 * Answers whether a robot has already logged a task action. Recent positive answers live in a
 * per-robot in-memory table, and ten-second negative markers live in a separate cache. add and
 * exists both check the positive table first, then the negative cache, and only then
 * AgvActionLogDAO, recording the outcome in one of the two caches. Each positive entry expires by
 * its own ttl, checked on read and swept per table on store.
 */
package com.galsatec.agvserver.server.pipeline.service

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.Helpers
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * agv 行为日志服务（内存缓存代理）。
 * * 内存命中不需要碰 DB。
 * * 设计：
 * 1. 一级缓存（正向）：thread-safe guava cache，key=robotId → table,key = task_id#key → ActionLog（DB 已存在，按 ttl 过期）
 * 2. 负缓存：thread-safe guava cache，TTL=10s，避免 DB 冷不命中后重复 SELECT。
 * 3. 未命中 → 委托 [AgvActionLogDAO]；写库失败不缓存正向，只写负缓存。
 *
 */
object ActionLoggingService {

    /**
     * One positive entry, where nanos is the store time from Helpers.nanos() and ttl is in
     * seconds.
     */
    data class ActionLog(val key: String, val nanos: Long, val ttl: Int) {

        /**
         * For ttl=3600 and nanos=0, this turns true from now=3_600_000_000_000 on.
         */
        fun expired(now: Long = Helpers.nanos()): Boolean =
            now - nanos >= TimeUnit.SECONDS.toNanos(ttl.toLong())
    }


    const val DEFAULT_TTL_SECONDS = 60 * 60

    private const val MISS_TTL_SECONDS = 10

    /**
     * add short-circuits only on MISS_WRITE_FAILED, while exists treats either marker as absent.
     */
    private const val MISS_ABSENT = 0L
    private const val MISS_WRITE_FAILED = 1L

    // 仓库回收间隔：7 天，同时作为按 robot 的内存表的访问过期时间
    private const val STORE_RECYCLE_SECONDS = 7 * 24 * 60 * 60
    // remember 允许的最大 ttl = 回收间隔减 60s，超出则截断
    private const val MAX_TTL_SECONDS = STORE_RECYCLE_SECONDS - 60

    // 过期项清理周期：纯内存惰性清理，与 DB 回收无关
    private const val PURGE_INTERVAL_SECONDS = 5 * 60L

    private class RobotTable {
        val items = ConcurrentHashMap<String, ActionLog>()

        /**
         * Holds the last sweep time so that purgeExpired can skip sweeps that come too soon.
         */
        @Volatile
        var purgedAt = Helpers.nanos()
    }

    /**
     * A robot's whole table is dropped after seven days with no read or store through this cache.
     */
    private val logs: Cache<Long, RobotTable> = CacheBuilder.newBuilder()
        .expireAfterAccess(STORE_RECYCLE_SECONDS.toLong(), TimeUnit.SECONDS)
        .build<Long, RobotTable>()

    private val misses: Cache<String, Long> = CacheBuilder.newBuilder()
        .expireAfterWrite(MISS_TTL_SECONDS.toLong(), TimeUnit.SECONDS)
        .build<String, Long>()

    private fun log(robotId: Long, method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)

    private fun keyOf(taskId: Long, key: String) = "${taskId}#${key}"

    // 负缓存键按 robotId 隔离，同一 taskId 跨 robot 互不污染；正向池内天然按 robotId 隔离
    private fun missKeyOf(robotId: Long, taskId: Long, key: String) =
        "${robotId}#${keyOf(taskId, key)}"

    /**
     * 记录一条行为日志；同 task+action 已存在或写入成功则返回 true（幂等去重）。
     *
     * 命中顺序：
     * 1. 内存正向缓存 → true
     * 2. 负缓存标记为写入失败 → 直接返回 false（不读 DB、不写 DB）
     * 3. [AgvActionLogDAO.ensure]（已存在/成功插入皆为 true）→ 缓存正向 → true；
     *    PersistError/DB 不可用 → 写入负缓存 MISS_WRITE_FAILED，返回 false 且不缓存正向（负缓存过期后会重试）
     */
    fun add(robotId: Long, taskId: Long, key: String, ttlSeconds: Int = DEFAULT_TTL_SECONDS): Boolean {
        val now = Helpers.nanos()
        val memKey = keyOf(taskId, key)
        val missKey = missKeyOf(robotId, taskId, key)

        peek(robotId, memKey, now)?.let {
            return true
        }
        // A MISS_ABSENT marker left by exists does not block this path, so a write is still tried.
        if (misses.getIfPresent(missKey) == MISS_WRITE_FAILED) {
            return false
        }
        // Blank keys and database errors both end here and suppress retries for this robot, task
        // and key for ten seconds.
        if (!AgvActionLogDAO.ensure(robotId, taskId, key)) {
            misses.put(missKey, MISS_WRITE_FAILED)
            addLog(robotId, "WARNING persist failed task=$taskId key=$key")
            return false
        }
        remember(robotId, memKey, now, clampTtl(robotId, key, ttlSeconds))
        // Also clears a MISS_ABSENT left by exists, so exists won't wrongly answer false after the
        // positive entry expires.
        misses.invalidate(missKey)
        return true
    }

    /**
     * 仅检测是否存在，不写入
     */
    fun exists(robotId: Long, taskId: Long, key: String): Boolean {
        val now = Helpers.nanos()
        val memKey = keyOf(taskId, key)
        val missKey = missKeyOf(robotId, taskId, key)
        peek(robotId, memKey, now)?.let {
            return true
        }
        // Either marker answers false for up to ten seconds without a query.
        if (misses.getIfPresent(missKey) != null) {
            return false
        }
        if (!AgvActionLogDAO.exists(robotId, taskId, key)) {
            // The DAO also returns false on database errors, so a failed query is cached as absent
            // as well.
            misses.put(missKey, MISS_ABSENT)
            return false
        }
        // Entries found only through the database always get the one-hour default ttl.
        remember(robotId, memKey, now, DEFAULT_TTL_SECONDS)
        misses.invalidate(missKey)
        return true
    }

    private fun peek(robotId: Long, memKey: String, now: Long): ActionLog? {
        val items = logs.getIfPresent(robotId)?.items ?: return null
        val log = items[memKey] ?: return null
        if (!log.expired(now)) return log
        // The two-argument remove leaves alone an entry that another thread replaced after the
        // read.
        items.remove(memKey, log)
        return null
    }

    private fun remember(robotId: Long, memKey: String, now: Long, ttlSeconds: Int) {
        val table = logs.get(robotId) { RobotTable() }
        // Sweeps happen only on store, so a table that is only read keeps expired entries until
        // peek meets them.
        purgeExpired(table, now)
        table.items[memKey] = ActionLog(memKey, now, ttlSeconds)
    }

    private fun clampTtl(robotId: Long, key: String, ttlSeconds: Int): Int {
        // Caps ttl at 604740 seconds, one minute under the seven-day table expiry, so 700000 is
        // logged and becomes 604740.
        if (ttlSeconds <= MAX_TTL_SECONDS) return ttlSeconds
        log(robotId, "add", "WARNING ttl=$ttlSeconds exceeds store recycle, clamped to $MAX_TTL_SECONDS key=$key")
        return MAX_TTL_SECONDS
    }

    private fun purgeExpired(table: RobotTable, now: Long) {
        // Allows at most one sweep per 300 seconds for each table.
        if (now - table.purgedAt < TimeUnit.SECONDS.toNanos(PURGE_INTERVAL_SECONDS)) return
        table.purgedAt = now
        table.items.entries.removeAll { it.value.expired(now) }
    }

    private fun addLog(robotId: Long, msg: Any?) = log(robotId, "add", msg)
}
