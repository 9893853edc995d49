/*
 * Publishes lift call commands as PublishRequest events and answers each call at once from a
 * per-lift state cache instead of waiting for a reply. Replies arrive later through onLiftResult,
 * which run hooks once, and fill stateCache by lift number. A call may be handled by the mock
 * service, throttled per lift and action, or published; in each case the caller gets the cached
 * state, which can be null or marked stale.
 */
package com.galsatec.agvserver.server.lift

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pubsub.client.PublishRequest
import com.galsatec.agvserver.server.pubsub.model.lift.LiftActions
import com.galsatec.agvserver.server.pubsub.model.lift.LiftCallNotify
import com.galsatec.agvserver.server.pubsub.model.lift.LiftCallNotifyResult
import com.galsatec.agvserver.server.pubsub.model.lift.LiftDoors
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.GlobalEventBus
import com.galsatec.common.time.DateExtention
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder

import java.time.Duration
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 调用 调用电梯 接口， 在回调里获取电梯状态并返回
 */
object DefaultLiftCallService : ILiftCallService, Runnable {

    /**
     * Makes sure run registers the event hook at most once, even if it is called concurrently.
     */
    private val running = AtomicBoolean(false)

    private val STATE_TIMEOUT = Duration.ofSeconds(5)

    private const val CACHE_EXPIRE_SECONDS = 60L;

    private val RATE_LOG_SAMPLE_INTERVAL = Duration.ofSeconds(1)

    /**
     * Entries vanish 60 seconds after their last write, so cachedState returns null for a lift
     * with no push in that time.
     */
    private val stateCache: Cache<Int, LiftState> = CacheBuilder.newBuilder()
        .expireAfterWrite(CACHE_EXPIRE_SECONDS, TimeUnit.SECONDS)
        .build()

    /**
     * Both maps hold the last accepted time in nanos per lift and action key; one throttles
     * publishing and the other the logging of rejected calls.
     */
    private val lastCallMap = ConcurrentHashMap<String, Long>()
    private val lastLogMap = ConcurrentHashMap<String, Long>()

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, 0L, this::class.java.simpleName, method, msg)
    }

    // 每次call都会检查liftState是否过期，如果已过期
    // 返回结构里会把楼层改为-999
    // 因此如果开门状态是异常，需要再检查楼层，做异常处理
    override fun call(liftNo: Int, floorNo: Int, door: LiftDoors, action: LiftActions): LiftState? {
        // 检查是否开启了mock
        if (MockLiftCallService.enabled()) {
            val ls = MockLiftCallService.call(liftNo, floorNo, door, action)
            callLog(liftNo, "return mock result=${ls}")
            return ls
        }
        // 限流,并记录日志
        if (isRateLimited(liftNo, action)) {
            val ls = cachedState(liftNo)
            if (shouldLogRateLimited(liftNo, action)) {
                callLog(liftNo, "rate limited ${action.code}, cached=${ls}")
            }
            return ls
        }
        val notify = LiftCallNotify()
        notify.lift = liftNo
        notify.floor = floorNo
        notify.door = door.code
        notify.action = action.code
        notify.time = LocalDateTime.now().format(DateExtention.gFormat2Millis);
        callLog(liftNo, notify)
        GlobalEventBus.raise(PublishRequest(notify))

        // 直接返回缓存状态
        val ls = cachedState(liftNo)
        callLog(liftNo, "cached-state=${ls}")
        return ls
    }

    override fun run() {
        // Only the first run gets past this line; in mock mode the flag stays set, so no hook is
        // added later.
        if (running.compareAndSet(false, true).not()) return

        // if enable mock, don't hook PubsubEvent
        if (MockLiftCallService.enabled()) {
            log("run", "WARNING MockLiftCallService enabled")
            return
        }

        GlobalEventBus.hook(LiftCallNotifyResult::class, this::onLiftResult)
        log("run", "hooked ${LiftCallNotifyResult::class.simpleName}")
    }

    // 订阅推送过来的更新状态
    fun onLiftResult(e: LiftCallNotifyResult) {
        onLiftResultLog(e, e)
        val ls = LiftState(liftNo = e.lift, floorNo = e.floor, doors = e.doors, lastUpdateNanos = Helpers.nanos())
        // Each push replaces the whole entry, which restarts the cache expiry and refreshes
        // lastUpdateNanos.
        stateCache.put(ls.liftNo, ls)
    }

    //////////////////

    private fun cachedState(liftNo: Int): LiftState? {
        val ls = stateCache.getIfPresent(liftNo) ?: return null
        // A copy is returned, so the cached entry keeps its real floor; a stale result keeps the
        // lift number but has floor -999 and no doors.
        return if (ls.expired(STATE_TIMEOUT)) ls.copy(floorNo = -999, doors = emptyList()) else ls
    }

    //////////////////

    // 按 action.tpsNanos 限流
    private fun isRateLimited(liftNo: Int, action: LiftActions): Boolean {
        val key = rateKey(liftNo, action)
        val now = Helpers.nanos()
        var limited = false
        // compute is atomic per key, and a rejected call keeps the old timestamp, so the window
        // counts from the last accepted call. For example, with a tpsNanos of 500 ms, calls at 0,
        // 300 and 600 ms are accepted, limited and accepted.
        lastCallMap.compute(key) { _, last ->
            if (last != null && (now - last) < action.tpsNanos) {
                limited = true
                last
            } else {
                now
            }
        }
        return limited
    }

    private fun shouldLogRateLimited(liftNo: Int, action: LiftActions): Boolean {
        val key = rateKey(liftNo, action)
        val now = Helpers.nanos()
        var should = false
        // Uses the same pattern with a fixed 1 second window, so a throttled pair writes at most
        // one log line per second.
        lastLogMap.compute(key) { _, last ->
            if (last != null && (now - last) < RATE_LOG_SAMPLE_INTERVAL.toNanos()) {
                last
            } else {
                should = true
                now
            }
        }
        return should
    }

    private fun rateKey(liftNo: Int, action: LiftActions): String {
        // The action is part of the key, so different actions on the same lift are throttled
        // separately.
        return "${liftNo}:$action"
    }

    private fun callLog(liftNo: Int, msg: Any?) {
        log("call $liftNo", msg)
    }

    private fun onLiftResultLog(e: LiftCallNotifyResult, msg: Any?) {
        log("onLiftResult ${e.lift}", msg)
    }
}
