/*
 * Once per second, pings a configured IP and sends an alarm command to one robot when every probe
 * over a recent window has failed. A timer tick raises afterTimerTicked. Each later step hands off
 * by raising the event named at the start of the next method, or returns early after logging why
 * the chain stops. Probe results collect in a shared bounded history, and lastAlarmTime throttles
 * repeat alarms across ticks.
 */
package com.galsatec.agvserver.server.networkalarm

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.SystemConfigKeys
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.RobotControlService
import com.galsatec.agvserver.server.rcs.agvcmd.RaiseAlarmCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.sysconfig.ISysConfigDataService
import com.galsatec.common.Helpers
import com.galsatec.common.json.GsonLib
import com.galsatec.common.net.NetHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.strings.isJson
import com.galsatec.common.timer.TimerService

import java.util.concurrent.TimeUnit

object NetworkAlarmService : ServiceBase() {
    private fun info(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, 0, this.javaClass.simpleName, method, msg)
    }

    const val MIN_OFFLINE_SECONDS = 10
    const val MAX_OFFLINE_SECONDS = 15 * 60
    const val MAX_HISTORY_ITEMS = MAX_OFFLINE_SECONDS * 15 / 10 // 每秒检测一次，按最大离线秒数的 1.5 倍，留一点余量
    private val history = SizeLimitedQueue<NetworkDetectResult>(MAX_HISTORY_ITEMS)

    fun afterRunThen_100_startDetectTimer() {
        val period = TimeUnit.SECONDS.toMillis(1)
        // 上一次检测尚未结束时跳过本次
        val busyflag = Mutable(false)
        TimerService.timer(period) {
            Helpers.launchwhenidle(busyflag) {
                raise("afterTimerTicked")
            }
            true
        }
    }

    // load config
    fun toLoadConfig(): NetworkAlarmConfig? {
        // Reads all system config entries on every tick, so edits to the stored config take effect
        // within a second; a missing key yields null.
        val config = ISysConfigDataService.instance().loadall().find {
            it.key == SystemConfigKeys.NetworkAlarmConfig.code
        } ?: return null
        val value = config.value
        // A null or non-JSON value also yields null, which stops the chain.
        if (value == null || !value.isJson()) {
            return null
        }
        return GsonLib.toObject(value, NetworkAlarmConfig::class.java)
    }

    /**
     * Written and read across timer ticks; 0 means no alarm has been sent yet, so the first
     * offline verdict is never throttled.
     */
    @Volatile
    private var lastAlarmTime: Long = 0

    fun afterTimerTickedThen_100_toLoadConfig() {
        fun _log(msg: Any?) = info("toLoadConfig", msg)
        val config = toLoadConfig()
            ?: return _log("return none config")
        _log("config=${config}")
        if (!config.enabled) {
            return _log("return !config.enabled")
        }
        raise("afterConfigLoaded", config)
    }

    fun afterConfigLoadedThen_100_toDetectOnline(config: NetworkAlarmConfig) {
        fun _log(msg: Any?) = info("toDetectOnline", msg)
        val ip = config.checkip
            ?: return _log("return ip.isNullOrBlank")
        // The elvis above only catches null; this also stops on an empty or whitespace ip.
        if (ip.isNullOrBlank()) {
            return _log("return ip.isNullOrBlank")
        }
        try {
            val reachable = NetHelper.reachable(ip)
            val result = NetworkDetectResult(ip, reachable)
            _log("result=${result}")
            this.history.push(result)
        } catch (ex: Throwable) {
            // A probe that throws records nothing in history and does not continue the chain.
            _log("WARNING ${ex.message}")
            ex.stackTrace.take(5).forEach {
                _log(it)
            }
            return
        }
        raise("afterDetectDone", config)
    }

    fun afterDetectDoneThen_100_toCheckHistory(config: NetworkAlarmConfig) {
        fun _log(msg: Any?) = info("toCheckHistory", msg)
        val now = Helpers.now()
        // The window is clamped to 10..600 seconds; for example, 300 gives since = now - 300000
        // ms.
        val maxseconds = config.maxOfflineSeconds.coerceIn(MIN_OFFLINE_SECONDS..600)
        val since = now - TimeUnit.SECONDS.toMillis(maxseconds.toLong())
        val items = this.history.filter { it.time >= since }
        if (items.isEmpty()) {
            return _log("return items.isEmpty")
        }
        // 检查是否覆盖了指定时间范围（自从 maxseconds 秒之前开始，最早的记录是否在这个时间以后）
        val maxmiss = TimeUnit.SECONDS.toMillis(5)
        // Treating the first kept entry as the oldest, it must lie within 5 s of the window start;
        // right after startup, for example 60 s of history against a 300 s window, this returns
        // without alarming.
        if (items.first().time > since + maxmiss) {
            return _log("return items.first().time > since+5s")
        }
        // 检查 检测列表 是否有 任意一个是 可到达的
        if (items.any { it.reachable }) {
            return _log("return any it.reachable")
        }
        // 检查 检测列表 是否有 任意一个是 不是检测的ip
        if (items.any { it.ip != config.checkip }) {
            return _log("return any it.ip != checkip")
        }
        raise("afterOffline", config)
    }

    fun afterOfflineThen_100_toPushAlarmCmd(config: NetworkAlarmConfig) {
        fun _log(msg: Any?) = info("toPushAlarmCmd", msg)
        val now = Helpers.now()
        val iAlarmIntervalMillis = TimeUnit.SECONDS.toMillis(config.minRealarmSeconds.toLong())
        // With minRealarmSeconds 30 and a send at t, ticks up to t+30000 ms return here, even
        // though the offline verdict repeats every second.
        if (this.lastAlarmTime + iAlarmIntervalMillis > now) {
            return _log("return this.lastAlarmTime")
        }
        // 选择第一个 lsm
        val robot = RobotLsmService.filter {
            // Only online, non-simulated, non-virtual robots qualify; the lowest robotId wins.
            it.isOnline() && it.robotstate()?.simuFlag == false && it.info.isVirtualRobot() == false
        }.sortedBy {
            it.robotId
        }.firstOrNull()
            ?: return _log("return none robot")
        try {
            val cmd = RaiseAlarmCmd(config.errcode, config.errmsg, robot.inccmdno())
            _log("robot=${robot.robotId}/${robot.info.robotName} cmd=${cmd}")
            RobotControlService.send(robot.robotId, cmd)
            // Set only after send returns, so a failed send is retried on the next offline tick.
            this.lastAlarmTime = Helpers.now()
        } catch (ex: Throwable) {
            _log("WARNING ${ex.message}")
            ex.stackTrace.take(5).forEach {
                _log(it)
            }
        }
    }
}
