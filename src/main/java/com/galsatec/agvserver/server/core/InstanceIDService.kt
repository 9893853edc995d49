/*
 * Its stages each end by raising an event named after the next one. run raises afterRun.
 * afterRunThenWatchRedis raises afterRedisReady once a RedisService bean exists.
 * afterRedisReadyThenPollInstanceID claims the first free key server.gateway.id.N for N in 1..255
 * and raises afterIDReady. afterIDReadyThenBeginKeepID keeps that key alive. id returns N, and 0
 * means not yet claimed.
 */
package com.galsatec.agvserver.server.core

import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.agvserver.server.spring.ContextService
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.threading.AsyncService
import com.galsatec.common.timer.TimerService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.LoggerFactory

/**
 * 负责申请、保持instance-id（不是machine-id），该id保证在同类型集群中唯一。
 */
object InstanceIDService : Runnable {
    private var iInstanceID = 0
    private val bRunFlag = AtomicBoolean(false);
    private val logger = LoggerFactory.getLogger(this::class.java)

    private fun log(msg: Any?) {
        if (logger.isInfoEnabled && msg != null) logger.info("<${this::class.java.simpleName}> $msg")
    }
    private fun raise(e:String, vararg args:Any) { log("raise $e");EventHelper.raise(this, e, *args) }

    private fun getServerID(i:Int):String = "server.gateway.id.$i"

    override fun run() {
        // compareAndSet lets only the first call to run raise afterRun.
        if (!bRunFlag.compareAndSet(false, true)) return;
        raise("afterRun")
    }

    fun afterRunThenWatchRedis() {
        val fnCheckRedis = {
            val redis = ContextService.getBean(RedisService::class.java)
            if (redis!=null) {
                raise("afterRedisReady", redis)
                true
            }
            else false
        }
        // The callback returns false once the bean is found and true while it is still missing.
        TimerService.timer(TimeUnit.SECONDS.toMillis(2)) { !fnCheckRedis() }
    }

    fun afterRedisReadyThenPollInstanceID(redis:RedisService) {
        log("afterRedisReadyThenPollInstanceID")
        AsyncService.gCachedThreadPool.submit {
            for(i in 1..255) {
                val now = Helpers.now().toString()
                val k = getServerID(i)
                log("afterRedisReadyThenPollInstanceID key=$k")
                // setnx succeeds only when no one holds key i, so the lowest free index wins. Each
                // taken index costs a 1 second wait, so 255 taken keys take about 255 seconds
                // before the warning.
                if (redis.setnx(k,now)) {
                    redis.expire(k,10)
                    iInstanceID = i
                    raise("afterIDReady", redis)
                    return@submit
                }
                Thread.sleep(TimeUnit.SECONDS.toMillis(1))
            }
            log("afterRedisReadyThenPollInstanceID WARNING: failed creating server ID by redis")
        }
    }

    fun afterIDReadyThenBeginKeepID(redis:RedisService) {
        log("afterIDReadyThenBeginKeepID id=$iInstanceID")
        val busy = Mutable(false)
        // A refresh every 3 seconds keeps the 10 second expiry from lapsing. The busy flag skips a
        // tick while the previous one is still running.
        TimerService.timer(3000) {
            if (busy.value) true
            else
            {
                busy.value = true
                Helpers.runAndCatch {
                    val id = iInstanceID
                    if (id>0) {
                        val k = getServerID(id)
                        log("afterIDReadyThenBeginKeepID $k")
                        redis.set(k,Helpers.now().toString())
                        redis.expire(k,10)
                    }
                }
                busy.value = false
                true
            }
        }
    }

    fun id() = iInstanceID
    fun ready() = id() > 0
}
