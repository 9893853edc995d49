/*
 * Keeps robots charging until they reach full power at least once every few days. Whenever a robot
 * reports power of 100 or more, the time is written to Redis under a per-robot key, and an
 * in-memory cache limits these writes to one per robot every five minutes. When charging is about
 * to end, onBeforeEndCharging reads that time back. It cancels the end and raises a live alert if
 * forced full charging is on for the scene, power is below 100, the current charge is within its
 * time limit, and the last full charge is older than the configured number of days.
 */
package com.galsatec.agvserver.server.autocharging

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.model.RobotStateMsg
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.agvserver.server.staticrules.rules.Rule68ChargingConfig
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.time.DateExtention
import com.google.common.cache.CacheBuilder
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object FullChargingWatchService: Runnable {
    private val runflag = AtomicBoolean(false)
    const val gDefaultDays = 7
    /**
     * Only values laid out as yyyy-MM-dd HH:mm:ss are parsed, so any other stored text reads as no
     * record.
     */
    private val gDatetimePattern = "^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\$".toRegex()

    //强制充电时最大充电秒数： 3小时
    const val gDefaultMaxChargingSeconds = 3 * 3600L

    fun afterRunThen_100_toHookEvents() {
        EventBusService.hook(BeforeEndChargingEvent::class, this::onBeforeEndCharging)
        EventBusService.hook(RobotStateMsg::class, this::onRobotStateMsg)
    }

    /**
     * Within this window after a mark, further full-power reports for the same robot skip the
     * Redis write.
     */
    val gMarkTimeExpireNanos = TimeUnit.SECONDS.toNanos(5 * 60) //5min
    /**
     * Maps robot id to the nanos of its last mark; an entry dropped after 15 days only allows the
     * next write.
     */
    val gMarkLogs = CacheBuilder
        .newBuilder()
        .expireAfterWrite(15, TimeUnit.DAYS)
        .build<Long, Long>()

    fun getLastMarkTime(robotid: Long): Long = gMarkLogs.getIfPresent(robotid) ?: 0L
    fun  setLastMarkTime(robotid: Long) = gMarkLogs.put(robotid, Helpers.nanos())

    fun isLastMarkExpired(robotid: Long): Boolean {
        val last = this.getLastMarkTime(robotid)
        // A missing entry reads as 0, so a robot never marked counts as expired. Example: marked 4
        // minutes ago is not expired, 6 minutes ago is.
        if (last <= 0) return true
        val now = Helpers.nanos()
        return last < (now - gMarkTimeExpireNanos)
    }

    fun onRobotStateMsg(e: RobotStateMsg) {
        val robotid = e?.state?.robotId ?: return
        val power = e?.state?.power ?: return
        if (power < 100) {
            return
        }

        this.onRobotStateMsgLog(robotid, "power is full")
        this.toMarkFullChargedTime(robotid)
    }

    // enabled unless some config of the scene turns forced full charging off
    fun isEnabledForScene(sceneid: Long): Boolean =
        Rule68ChargingConfig.cachedlist.bysceneid(sceneid)
            .none { !it.force_full_charging }

    /**
     * Returns early at each check that releases the robot; setting cancelled is the only way this
     * handler keeps the charge going.
     */
    fun onBeforeEndCharging(e: BeforeEndChargingEvent) {
        val robotid = e.robot.robotId

        if (!this.isEnabledForScene(e.robot.info.sceneId)) {
            this.onBeforeEndChargingLog(robotid, "return !enabled")
            return
        }

        val state = e.robot.robotstate()
        val power = state.power
        if (power >= 100) {
            this.toMarkFullChargedTime(robotid)
            this.onBeforeEndChargingLog(robotid, "return power full")
            return
        }

        // A charge that has run past the scene's limit is allowed to end, so a robot that never
        // reaches 100 is released once the limit passes.
        ChargingStartLog.get(e.robot)?.also{ based_timelog: ChargingStartLog ->
            val max_charging_seconds = this.getMaxChargingSeconds(e.robot.info.sceneId)
            if (based_timelog.expired(max_charging_seconds)) {
                this.onBeforeEndChargingLog(robotid, "return ChargingStartLog.expired($max_charging_seconds)")
                return
            }
        }

        val charging_days = this.getFullChargingDays(e.robot)
        // With no stored time, MIN makes the check below true, so the robot is forced on its next
        // charge end. Example: last full charge 8 days ago with 7 days configured is still before
        // now, so the end is cancelled.
        val last: LocalDateTime = this.getFullChargedTime(robotid) ?: LocalDateTime.MIN
        this.onBeforeEndChargingLog(robotid, "last full charged on $last")
        val now = LocalDateTime.now()
        if (last.plusDays(charging_days.toLong()).isBefore(now)) {
            this.onBeforeEndChargingLog(robotid, "cancelled for full charging")
            e.cancelled = true
            EventBusService.raise(LiveAlertMsg(
                codeFile = this.javaClass.simpleName,
                codeLine = 168,
                message = "${robotid}号车 正在强制满充 上次满充日期: ${last.format(DateExtention.gFormat2Day)}",
                robotId = robotid,
                sceneId = e.robot.info.sceneId,
            ))
        }
    }

    /**
     * Takes the first config of the scene even if it does not force full charging; with none, 3
     * hours.
     */
    fun getMaxChargingSeconds(sceneid: Long): Long {
        return Rule68ChargingConfig.cachedlist.bysceneid(sceneid)
            .firstOrNull()
            ?.max_charging_seconds ?: gDefaultMaxChargingSeconds
    }

    fun toMarkFullChargedTime(robotid: Long) {
        if (!this.isLastMarkExpired(robotid)) {
            this.toMarkFullChargedTimeLog(robotid, "return !this.isLastMarkExpired")
            return
        }

        // The mark is set before the Redis write, so a failed write is not retried for five
        // minutes.
        this.setLastMarkTime(robotid)
        val nowts = LocalDateTime.now().format(DateExtention.gFormat2Second)
        try {
            val key = "robot:full-charged:$robotid"
            this.toMarkFullChargedTimeLog(robotid, "redis.set $key=$nowts")
            RedisService.instance()?.set(key, nowts)
        }
        catch(e: Throwable) {
            this.toMarkFullChargedTimeLog(robotid, "WARNING ${e.message}")
        }
    }

    fun getFullChargedTime(robotid: Long): LocalDateTime? {
        try {
            RedisService.instance()?.get("robot:full-charged:$robotid")?.let {
                if (it.matches(gDatetimePattern)) {
                    return LocalDateTime.parse(it, DateExtention.gFormat2Second)
                }
            }
            return null
        }
        catch(e: Throwable) {
            this.getFullChargedTimeLog(robotid, "WARNING ${e.message}")
            return null
        }
    }

    fun getFullChargingDays(robot: SmartAgv2403): Int {
        // Uses the first config of the scene that forces full charging and clamps its day count,
        // e.g. 0 becomes 1 and 120 becomes 90. Without such a config it returns 7.
        return Rule68ChargingConfig.cachedlist.bysceneid(robot.info.sceneId)
            .firstOrNull{ it.force_full_charging }
            ?.let{ it.full_charge_days.coerceIn(1..90) }
            ?: gDefaultDays
    }

    private fun onRobotStateMsgLog(robotid: Long, msg: Any?) {
        this.log(robotid, "onRobotStateMsg", msg)
    }

    private fun onBeforeEndChargingLog(robotid: Long, msg: Any?) {
        this.log(robotid, "onBeforeEndCharging", msg)
    }

    private fun toMarkFullChargedTimeLog(robotid: Long, msg: Any?) {
        this.log(robotid, "toMarkFullChargedTime", msg)
    }

    private fun getFullChargedTimeLog(robotid: Long, msg: Any?) {
        this.log(robotid, "getFullChargedTime", msg)
    }

    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    fun log(robotid: Long, method: String, msg: Any?) {
        InfluxLogger.log(
            InfluxTable.robot, robotid,
            this::class.java.simpleName,
            method,
            msg
        )
    }

    override fun run() {
        // Only the first call raises afterRun; later calls return at once.
        if(!this.runflag.compareAndSet(false, true))
            return
        this.raise("afterRun")
    }
}
