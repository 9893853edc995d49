/*
 * Stores a lift-revolve record per robot and point in Redis for 30 seconds and in a local Guava
 * cache that expires one hour after last access. save writes to both stores; getCachedLog checks
 * the local cache first, then falls back to Redis and refills the local cache.
 */
package com.galsatec.agvserver.server.shelftransfer

import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.common.json.GsonLib
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

data class LiftRevolveLog(
    var robotId: Long,
    var taskId: Long,
    var pointId: Long,
    var timeNanos: Long = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis())
) {
    val redisKey get() = genRedisKey(robotId, pointId)

    fun save() {
        val redisKey = redisKey
        // A null Redis instance skips only this write; the local cache is still filled.
        RedisService.instance()?.setex(redisKey, GsonLib.toJson(this), gRedisExpireSeconds)

        gCachedLogs.put(redisKey, this)
    }

    companion object {
        val gCachedLogs: Cache<String, LiftRevolveLog> = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.HOURS)
            .build<String, LiftRevolveLog>()

        val gRedisExpireSeconds = 30

        fun genRedisKey(robotId: Long, pointId: Long): String {
            return "transfer:LiftRevolveLog:${robotId}:${pointId}"
        }

        fun getCachedLog(robotId: Long, pointId: Long): LiftRevolveLog? {
            val redisKey = genRedisKey(robotId, pointId)
            val it = gCachedLogs.getIfPresent(redisKey)
            if (it != null) return it

            RedisService.instance()?.get(redisKey)?.let {
                val test = GsonLib.toObject(it, LiftRevolveLog::class.java)
                // Redis entries with a non-positive robotId or pointId are ignored and not cached.
                if (test.robotId > 0L && test.pointId > 0L) {
                    return test.also {
                        gCachedLogs.put(redisKey, it)
                    }
                }
            }

            return null
        }
    }
}
