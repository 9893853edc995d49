package com.galsatec.agvserver.server.redis

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.spring.ContextService
import com.galsatec.common.Helpers.isTrue
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.data.redis.core.StringRedisTemplate
import org.springframework.stereotype.Service
import java.util.concurrent.TimeUnit

@Service
class RedisService {

    @Autowired
    lateinit var redis: StringRedisTemplate

    companion object{
        fun log(method:String,msg:Any?) = InfluxLogger.log(InfluxTable.root,0,RedisService::class.java.simpleName,method,msg)

        fun instance() = ContextService.getBean(RedisService::class.java)


        /**
         * Runs the action up to 5 times, sleeping 300 ms after each failure, so a dead connection
         * blocks the caller for about 1.5 s before null is returned.
         */
        fun <R>with_redis(action:(RedisService)->R):R?{
            val maxRedisRetry = 5
            var i = 1
            while(true) {
                val r = runCatching {
                    // A null bean also yields null, and it is returned at once without any retry.
                    instance()?.let(action)
                }
                // A successful null result and exhaustion of retries both come back as null, so
                // callers cannot tell them apart.
                if (r.isSuccess) return r.getOrNull()
                r.exceptionOrNull()?.let { e ->
                    with_redis_log("WARNING ${e.message}")
                    // Only the top 5 stack frames are logged to keep each failure short.
                    e.stackTrace.take(5).forEach { with_redis_log(it) }
                }
                Thread.sleep(300)
                if(i == maxRedisRetry) return null
                i++
            }
        }
        private fun with_redis_log(msg: Any?) = log("with_redis",msg)
    }

    // set with no expiration
    fun set(key: String, value: String) {
        redis.opsForValue().set(key, value)
    }

    // set with expiration in seconds
    fun setex(key: String, value: String, expireSeconds: Int) {
        redis.opsForValue()[key, value, expireSeconds.toLong()] = TimeUnit.SECONDS
    }

    // read a key
    operator fun get(key: String): String? {
        return redis.opsForValue()[key]
    }

    // set expire time of the key in seconds
    fun expire(key: String, seconds: Int) {
        redis.expire(key, seconds.toLong(), TimeUnit.SECONDS)
    }

    // get timeout of the key in seconds
    fun ttl(key: String): Long {
        // The !! throws if the template returns null for the expiry.
        return redis.getExpire(key, TimeUnit.SECONDS)!!
    }

    // delete a key
    fun del(key: String): Boolean {
        // Throws through !! if delete yields null instead of a boolean.
        return redis.delete(key)!!
    }

    // set a key if it's not existed
    @Suppress("UNUSED")
    fun setnx(key: String, value: String): Boolean = redis.opsForValue().setIfAbsent(key, value).isTrue()

    /**
     * Sets the value and its expiry together, only when the key is absent.
     */
    @Suppress("UNUSED")
    fun setexnx(key:String,value:String,expireseconds:Long):Boolean = redis.opsForValue().setIfAbsent(key, value,expireseconds,TimeUnit.SECONDS).isTrue()

    // increase the key value by 1
    @Suppress("UNUSED")
    fun inc(key:String) = redis.opsForValue().increment(key)

    // decrease the key value by 1
    @Suppress("UNUSED")
    fun dec(key:String) = redis.opsForValue().decrement(key)

    // increase the key value by delta
    @Suppress("UNUSED")
    fun incrByFloat(key:String,delta:Double) = redis.opsForValue().increment(key,delta)

    // return keys of the given pattern, for instance, keys("*"), keys("abc*")
    fun keys(pattern:String) = redis.keys(pattern)

    /**
     * Results follow the order of the given keys.
     */
    fun mget(keys: Collection<String>) = redis.opsForValue().multiGet(keys)

}
