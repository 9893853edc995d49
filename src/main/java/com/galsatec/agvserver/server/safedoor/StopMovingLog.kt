/*
 * Tracks, per robot id, when an event was last marked as sent, so callers can skip repeats within
 * five seconds. markSent saves a record stamped with the current time to Redis, expiring in ten
 * seconds, and to a local cache. isRateLimited checks the local cache, then Redis, and is true
 * only for a record under five seconds old.
 */
package com.galsatec.agvserver.server.safedoor

import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.common.json.GsonLib
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.time.Duration
import java.util.concurrent.TimeUnit

data class StopMovingLog(
  var robotId: Long,
  var sceneId: Long,
  var timeNanos: Long = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis())
) {
  companion object {
    /**
     * Expiry resets on each read or write, but the age test still relies on timeNanos.
     */
    val gCachedLogs: Cache<String, StopMovingLog> =
      CacheBuilder.newBuilder().expireAfterAccess(10, TimeUnit.SECONDS).build<String, StopMovingLog>()

    val gRedisExpireSeconds = Duration.ofSeconds(10).toSeconds().toInt()

    fun genRedisKey(robotId: Long): String {
      return "safedoor:StopMovingLog:${robotId}"
    }

    val RATE_LIMIT_NANOS = TimeUnit.SECONDS.toNanos(5)

    fun isRateLimited(robotId: Long): Boolean {
      val redisKey = genRedisKey(robotId)
      val ifPresent = gCachedLogs.getIfPresent(redisKey)
      val log: StopMovingLog? = ifPresent ?: RedisService.instance()?.let { redisService ->
        redisService.get(redisKey)?.let { jsonString ->
          GsonLib.toObject(jsonString, StopMovingLog::class.java).takeIf { it.robotId > 0 }?.also {
            gCachedLogs.put(redisKey, it)
          }
        }
      }
      return log?.let {
        val nowNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis())
        // timeNanos is wall-clock time, so a Redis record written by another process is compared
        // on the same time base as this process's clock.
        val diffNanos = nowNanos - it.timeNanos
        // Example: marked at 0 s and checked at 3 s gives 3e9 < 5e9 ns, so limited; checked at 6
        // s, not limited.
        diffNanos < RATE_LIMIT_NANOS
      } ?: false
    }

    fun markSent(robotId: Long, sceneId: Long) {
      StopMovingLog(
        robotId = robotId,
        sceneId = sceneId
      ).save()
    }
  }

  fun getRedisKey(): String {
    return genRedisKey(robotId)
  }

  fun save() {
    val redisKey = getRedisKey()
    RedisService.instance()?.setex(redisKey, GsonLib.toJson(this), gRedisExpireSeconds)
    gCachedLogs.put(redisKey, this)
  }
}
