/*
 * Per-key, per-robot cooldown: allow grants once per duration for each robot id, keeping grant
 * times in an inner cache per key.
 */
package com.galsatec.agvserver.server.goaround

import com.galsatec.common.Helpers
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.time.Duration
import java.util.concurrent.TimeUnit

object CooldownService {
    val items: Cache<String, Cache<Long, Long>> = CacheBuilder.newBuilder()
        .expireAfterAccess(3, TimeUnit.DAYS)
        .build<String, Cache<Long, Long>>()

    fun getCacheByKey(key: String, duration: Duration): Cache<Long, Long> {
        // Expiry is fixed by the first duration seen for a key; later calls with a different
        // duration don't change it.
        return items.get(key) {
            return@get CacheBuilder
                .newBuilder()
                .expireAfterWrite(duration.toSeconds(), TimeUnit.SECONDS)
                .build<Long, Long>()
        }
    }

    fun allow(key: String, duration: Duration, robotid: Long): Boolean {
        // Locking items keeps the read, check and put atomic among concurrent allow calls.
        synchronized(this.items) {
            val still = getCacheByKey(key, duration)
            val last = still.getIfPresent(robotid) ?: 0L
            val now = Helpers.nanos()
            // Denied up to and including last grant plus duration.
            if (last + duration.toNanos() >= now) return false
            still.put(robotid, now)
            return true
        }
    }
}
