/*
 * Polls Redis every 15 seconds for LiveAlertMsg:* keys and republishes each stored JSON value as a
 * LiveAlertMsg event on EventBusService. The poll timer raises afterTimerTicked.
 * afterTimerTickedThen_100_toBatchRaise does the key scan, a single bulk read and the per-value
 * parsing. Counts and warnings go to the root Influx table.
 */
package com.galsatec.agvserver.server.hostwatcher

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.common.Helpers
import com.galsatec.common.json.GsonLib
import com.galsatec.common.objects.Mutable
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.strings.isJson
import com.galsatec.common.timer.TimerService
import java.util.concurrent.TimeUnit

/**
 * WMS 活跃度事件汇聚服务。
 *
 * 职责：
 *   1. 后台每 15 秒轮询 Redis `LiveAlertMsg:*` 全部 key；
 *   2. 解析 LiveAlertMsg JSON → 投递到 EventBusService。
 */
object HostWatcherService : ServiceBase() {

    const val REDIS_KEY_PATTERN = "LiveAlertMsg:*"
    private val POLL_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(15)

    private fun info(method: String, msg: Any? = "called") =
        InfluxLogger.log(InfluxTable.root, 0L, this.javaClass.simpleName, method, msg)

    /** 启动 15 秒轮询定时器，空闲时触发 afterTimerTicked 事件 */
    fun afterRunThen_100_startPollTimer() {
        // This flag is created once, outside the timer, so every tick passes the same flag to
        // launchwhenidle.
        val busy = Mutable(false)
        TimerService.timer(POLL_INTERVAL_MILLIS) {
            Helpers.launchwhenidle(busy) { raise("afterTimerTicked") }
            true
        }
    }

    /** 扫描 Redis `LiveAlertMsg:*` 全部键，解析为 LiveAlertMsg 并投递到 EventBus。
     *  单条解析失败只 warning，不影响批次其他键。
     */
    fun afterTimerTickedThen_100_toBatchRaise() {
        val keys = RedisService.with_redis { it.keys(REDIS_KEY_PATTERN) }
        if (keys.isNullOrEmpty()) return

        // Keys and values come from two separate Redis calls. A key that expires between them
        // gives a null entry from MGET, and the loop skips that entry.
        val values = RedisService.with_redis { it.mget(keys) }
        if (values == null) {
            logToBatchRaise("WARNING hostwatcher mget null keys=${keys.size}")
            return
        }

        var raised = 0
        for (jsonStr in values) {
            if (jsonStr.isNullOrBlank()) continue
            // Non-JSON values are dropped without a log line, unlike the parse failures below,
            // which are logged for each value.
            if (!jsonStr.isJson()) continue
            runCatching {
                val msg = GsonLib.toObject(jsonStr, LiveAlertMsg::class.java)
                EventBusService.raise(msg)
                raised++
            }.onFailure { e ->
                logToBatchRaise("WARNING hostwatcher mget parse failed: ${e.message}")
            }
        }
        // raised counts only the values that parsed and were published. For example, 5 keys with 2
        // blank values and 1 failed parse log raised=2 keys=5.
        if (raised > 0) logToBatchRaise("hostwatcher mget raised=$raised keys=${keys.size}")
    }

    private fun logToBatchRaise(msg: Any?) = info("toBatchRaise", msg)
}
