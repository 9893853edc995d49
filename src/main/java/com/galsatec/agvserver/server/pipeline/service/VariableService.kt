/*
 * Keeps per-robot, per-task pipeline variables in Redis as three keys (type, value, ttl) with a
 * shared expiry, with a Guava in-process cache in front of reads. declare has to run before inc or
 * dec. It either creates the keys or checks that the stored type matches, then fills the cache.
 * get and type answer from the cache when they can. inc and dec read the type from Redis, change
 * the value, stretch all three expiries from the stored ttl and overwrite the cache entry.
 * Failures are logged through Common.warnThrottled and returned as false or null.
 */
package com.galsatec.agvserver.server.pipeline.service

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.VariableDataType
import com.galsatec.agvserver.server.redis.RedisService
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

object VariableService {
    /**
     * Holds both the parsed type and the value, so a single cache hit can answer both get and
     * type.
     */
    private data class CachedVariable(
        val type: VariableDataType,
        val value: Any?
    )

    private const val KEY_PREFIX = "pipeline:var"
    /**
     * A hit is served without asking Redis, so it shows the last value this process read or wrote.
     * Entries go after an hour without access, or when more than 4096 are held.
     */
    private val cache = CacheBuilder.newBuilder()
        .expireAfterAccess(1, TimeUnit.HOURS)
        .maximumSize(4096)
        .build<String, CachedVariable>()
    /**
     * The allowed characters leave out ':' and '#', so a name cannot run into the separators used
     * by the Redis and cache keys.
     */
    private val NAME_PATTERN = Regex("^[A-Za-z0-9_-]{1,64}$")
    const val DEFAULT_TTL_SECONDS = 86400L
    /**
     * 30 days, which is 2,592,000 seconds; the default of 86400 is one day.
     */
    const val MAX_TTL_SECONDS = 30L * 24L * 60L * 60L

    /**
     * Returns true only when the variable holds dataType once the call is done. A different stored
     * type, an unparsable stored type or a Redis error gives false.
     */
    fun declare(
        robotId: Long,
        taskId: Long,
        name: String,
        dataType: VariableDataType,
        ttlSeconds: Long = DEFAULT_TTL_SECONDS
    ): Boolean {
        if (!NAME_PATTERN.matches(name)) {
            Common.warnThrottled(robotId, "var-name-invalid", "WARNING invalid variable name=$name")
            return false
        }
        val effectiveTtl = clampTtl(robotId, name, ttlSeconds)
        val redis = redis(robotId, "declare") ?: return false
        return runCatching {
            val typeKey = typeKey(robotId, taskId, name)
            val valueKey = valueKey(robotId, taskId, name)
            val ttlKey = ttlKey(robotId, taskId, name)
            // The result of writing the type key chooses between first declaration and
            // redeclaration.
            val created = redis.setexnx(typeKey, dataType.name, effectiveTtl)
            if (created) {
                redis.setexnx(valueKey, dataType.initialValue(), effectiveTtl)
                redis.setexnx(ttlKey, effectiveTtl.toString(), effectiveTtl)
            } else {
                // A stored type that cannot be parsed returns false without a warning.
                val currentType = VariableDataType.parse(redis.get(typeKey)) ?: return false
                if (currentType != dataType) {
                    Common.warnThrottled(robotId, "var-type-mismatch", "WARNING variable type mismatch name=$name expected=$currentType actual=$dataType")
                    return false
                }
                redis.setexnx(valueKey, dataType.initialValue(), effectiveTtl)
                redis.setexnx(ttlKey, effectiveTtl.toString(), effectiveTtl)
            }
            // ensureTtl only sets an expiry when ttl reports a negative value, so redeclaring does
            // not stretch an expiry that is already set.
            ensureTtl(redis, typeKey, effectiveTtl)
            ensureTtl(redis, valueKey, effectiveTtl)
            ensureTtl(redis, ttlKey, effectiveTtl)
            // The cached value is read back from Redis rather than taken from initialValue.
            val rawValue = redis.get(valueKey)
            cache.put(cacheKey(robotId, taskId, name), CachedVariable(dataType, dataType.parseValue(rawValue)))
            true
        }.onFailure {
            Common.warnThrottled(robotId, "var-declare", "WARNING declare failed name=$name error=${it.message}")
        }.getOrDefault(false)
    }

    fun inc(robotId: Long, taskId: Long, name: String): Number? = change(robotId, taskId, name, 1)

    fun dec(robotId: Long, taskId: Long, name: String): Number? = change(robotId, taskId, name, -1)

    fun get(robotId: Long, taskId: Long, name: String): Any? {
        if (!NAME_PATTERN.matches(name)) return null
        // A hit returns even when the cached value is null.
        cache.getIfPresent(cacheKey(robotId, taskId, name))?.let { return it.value }
        val redis = redis(robotId, "get") ?: return null
        return runCatching {
            // Type and value come from one mget; a missing or unparsable type returns null.
            val values = redis.mget(listOf(typeKey(robotId, taskId, name), valueKey(robotId, taskId, name))) ?: return null
            val type = VariableDataType.parse(values.getOrNull(0)) ?: return null
            val value = type.parseValue(values.getOrNull(1))
            cache.put(cacheKey(robotId, taskId, name), CachedVariable(type, value))
            value
        }.onFailure {
            Common.warnThrottled(robotId, "var-get", "WARNING get failed name=$name error=${it.message}")
        }.getOrNull()
    }

    fun type(robotId: Long, taskId: Long, name: String): VariableDataType? {
        if (!NAME_PATTERN.matches(name)) return null
        cache.getIfPresent(cacheKey(robotId, taskId, name))?.let { return it.type }
        val redis = redis(robotId, "type") ?: return null
        return runCatching {
            VariableDataType.parse(redis.get(typeKey(robotId, taskId, name)))
        }.getOrNull()
    }

    /**
     * type turns Redis errors into null, so a failed lookup reads here as not existing.
     */
    fun exists(robotId: Long, taskId: Long, name: String): Boolean = type(robotId, taskId, name) != null

    /**
     * direction is +1 or -1. INT uses inc or dec, DOUBLE uses incrByFloat with ±1.0, and STRING is
     * refused. The new value comes back from Redis.
     */
    private fun change(robotId: Long, taskId: Long, name: String, direction: Int): Number? {
        if (!NAME_PATTERN.matches(name)) return null
        val redis = redis(robotId, "change") ?: return null
        return runCatching {
            val type = VariableDataType.parse(redis.get(typeKey(robotId, taskId, name))) ?: run {
                Common.warnThrottled(robotId, "var-not-declared", "WARNING variable not declared name=$name")
                return null
            }
            val key = valueKey(robotId, taskId, name)
            val value = when (type) {
                VariableDataType.INT -> if (direction > 0) redis.inc(key) ?: return null else redis.dec(key) ?: return null
                VariableDataType.DOUBLE -> redis.incrByFloat(key, direction.toDouble()) ?: return null
                VariableDataType.STRING -> {
                    Common.warnThrottled(robotId, "var-string-change", "WARNING variable is STRING, inc/dec unsupported name=$name")
                    return null
                }
            }
            // Unlike declare, every change starts the full lifetime again on all three keys.
            refreshTtl(redis, robotId, taskId, name)
            cache.put(cacheKey(robotId, taskId, name), CachedVariable(type, value))
            value
        }.onFailure {
            Common.warnThrottled(robotId, "var-change", "WARNING change failed name=$name error=${it.message}")
        }.getOrNull()
    }

    private fun refreshTtl(redis: RedisService, robotId: Long, taskId: Long, name: String) {
        // A missing or unparsable ttl falls back to 86400. coerceIn keeps the value within
        // 1..2,592,000, which fits the Int that expire takes.
        val ttl = redis.get(ttlKey(robotId, taskId, name))?.trim()?.toLongOrNull()?.coerceIn(1, MAX_TTL_SECONDS) ?: DEFAULT_TTL_SECONDS
        redis.expire(typeKey(robotId, taskId, name), ttl.toInt())
        redis.expire(valueKey(robotId, taskId, name), ttl.toInt())
        redis.expire(ttlKey(robotId, taskId, name), ttl.toInt())
    }

    private fun ensureTtl(redis: RedisService, key: String, ttlSeconds: Long) {
        if (redis.ttl(key) < 0) {
            redis.expire(key, ttlSeconds.toInt())
        }
    }

    /**
     * For example, 0 gives 86400, 3,000,000 gives 2,592,000, and 600 stays 600.
     */
    private fun clampTtl(robotId: Long, name: String, ttlSeconds: Long): Long {
        if (ttlSeconds <= 0) {
            Common.warnThrottled(robotId, "var-ttl-invalid", "WARNING invalid ttl=$ttlSeconds name=$name, use $DEFAULT_TTL_SECONDS")
            return DEFAULT_TTL_SECONDS
        }
        if (ttlSeconds > MAX_TTL_SECONDS) {
            Common.warnThrottled(robotId, "var-ttl-clamp", "WARNING ttl=$ttlSeconds exceeds max=$MAX_TTL_SECONDS name=$name, clamped")
            return MAX_TTL_SECONDS
        }
        return ttlSeconds
    }

    /**
     * An exception from RedisService.instance() is logged and turned into null, which each caller
     * maps to its own failure result.
     */
    private fun redis(robotId: Long, method: String): RedisService? = runCatching { RedisService.instance() }
        .getOrNull() ?: run {
            Common.warnThrottled(robotId, "var-redis-unavailable", "WARNING redis unavailable method=$method")
            null
        }

    /**
     * For robot 7, task 3 and name "count", this gives "pipeline:var:7:3:count:type".
     */
    private fun typeKey(robotId: Long, taskId: Long, name: String): String =
        "$KEY_PREFIX:$robotId:$taskId:$name:type"

    private fun valueKey(robotId: Long, taskId: Long, name: String): String =
        "$KEY_PREFIX:$robotId:$taskId:$name:value"

    private fun ttlKey(robotId: Long, taskId: Long, name: String): String =
        "$KEY_PREFIX:$robotId:$taskId:$name:ttl"

    private fun cacheKey(robotId: Long, taskId: Long, name: String): String =
        "$robotId#$taskId#$name"
}
