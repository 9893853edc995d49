/*
 * Reboots the industrial PC of idle robots while a rule's time window is active, and keeps one
 * in-memory RebootLog per robot that locks it against further reboots. toScan walks the enabled
 * rules and their scene's robots, checks each with canReboot, and calls toReboot, which queues a
 * send that re-checks, stores a locked record and sends RebootIPCCmd. Every second,
 * toScanRebootLogs reads the ack result, online state and auto-reset permission for each record
 * and hands them to tickRebootLog, which changes the record's flags. The same record later feeds
 * debounceRejectReason, so record state controls both unlocking and when a robot can be rebooted
 * again. forceUnlock and forceUnlockAll release locks by hand.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule117

import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.agvcmd.RebootIPCCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.rcs.service.commandresult.CommandResultWatchService
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Mutable
import com.galsatec.common.timer.TimerService
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * IPC 重启运行时服务（rule117 配套）—— 时序锁 + 交付回溯。
 *
 * ── 核心思想 ──────────────────────────────────────────────
 * - 防重放靠【时序锁】：命令一旦下发，机器人在解锁前
 *   「不再参与 toScan、不再收新的 IPC 重启指令」。解锁条件：
 *     ① 先断连（离线，AGV 重启中断网），再回线；
 *     ② 或 ACK 已成功且 RCS 允许自动复位（autoResetAllowed）；
 *     ③ 或兜底超时（绝不永久锁定）。
 * - 状态「成功」只用于控扫描节奏：ACK 成功时记录 successTime，
 *   canReboot 用它做小时级防抖。
 *
 * ── 定时器 ────────────────────────────────────────────────
 * - toScan（60s）：扫描机器人并下发重启。
 * - toScanRebootLogs（1s）：高频只扫内存。
 *
 * ── timeline（下发命令 T0 起）─────────────────────────────
 * - (ack ok)        成功记录：仅写 successTime（供防抖），【不解锁】
 * - (offline seen)  锁内观察到离线：置位 offlineSeen，准备接收回线
 * - (unlock)        offlineSeen 后回线（下一次 toScanRebootLogs）
 * - (unlock)        RCS AutoResetPermission 且 ACK 已成功 → 快速解锁
 * - T + TTL         ACK 超时：closed（不解锁）
 * - T + 10min       锁定超时兜底：无论如何 10 分钟后解锁
 * - T + 7d          记录由 Cache 自动驱逐
 */
object Rule117AutoRebootIPCService: Runnable {
    /**
     * Makes run raise afterRun at most once; every later call returns without raising.
     */
    private val runflag = AtomicBoolean(false)

    /** 下发后最小间隔：短时间内不重复下发。 */
    private const val MIN_RESEND_MINUTES = 5L

    /** 锁定最长时间：覆盖命令没带过去 或 断连后没恢复上线这两种情况。 */
    private const val LOCK_TIMEOUT_SECONDS = 10L * 60L

    /**
     * Keyed by robotId, so each robot has at most one record, and a new put replaces the old one.
     * Expiry counts from the put only, because changing a record's fields is not a cache write.
     */
    private val rebootLogs: Cache<Long, RebootLog> = CacheBuilder.newBuilder()
        .expireAfterWrite(7, TimeUnit.DAYS)
        .build()

    fun raise(e:String, vararg args:Any){
        EventHelper.raise(this, e, *args)
    }

    /**
     * Robot-scoped entries go to the robot table; the overload below writes to the root table with
     * id 0.
     */
    fun log(robotId: Long, method:String, msg:Any?) =
        InfluxLogger.log(InfluxTable.robot, robotId, Rule117AutoRebootIPCService::class.java.simpleName, method, msg)

    fun log(method:String, msg:Any?) =
        InfluxLogger.log(InfluxTable.root, 0, Rule117AutoRebootIPCService::class.java.simpleName, method, msg)

    override fun run() {
        if (!runflag.compareAndSet(false, true)) return
        raise("afterRun")
    }

    /**
     * Returns false when there is no record or it has expired, so an evicted robot counts as
     * unlocked.
     */
    fun isRebootLocked(robotId: Long): Boolean = rebootLogs.getIfPresent(robotId)?.locked == true

    fun putLog(log: RebootLog) = rebootLogs.put(log.robotId, log)

    /** 当前锁定中的记录 */
    fun listLocked(): List<RebootLog> = rebootLogs.asMap().values
        .filter { it.locked }
        .sortedBy { it.robotId }

    // region +++++++++ 运维解锁（真正的人工终结出口）+++++++++++++++++++++
    /** 强制解锁某台（人工确认 AGV 已起来、或排障）。置 locked=false + closed=true。 */
    fun forceUnlock(robotId: Long, cause: String = "manual"): Boolean {
        val log = rebootLogs.getIfPresent(robotId)
        // Returns false without changing anything when there is no record or it is already
        // unlocked.
        if (log == null || !log.locked) {
            logForceUnlock(robotId, "return not locked cause=$cause"); return false
        }
        log.locked = false
        // Setting closed stops tickRebootLog's ack stage, and locked=false makes it return early.
        // Debouncing still applies the 5-minute and success-interval gaps.
        log.closed = true
        logForceUnlock(robotId, "ok cmdno=${log.cmdno} cause=$cause"); return true
    }

    /** 强制解锁当前全部锁定。用于紧急放行。 */
    fun forceUnlockAll(cause: String = "manual"): Int {
        var n = 0
        // Only records that are still locked are counted in the returned total.
        rebootLogs.asMap().values.forEach { item ->
            if (!item.locked) return@forEach
            item.locked = false
            item.closed = true
            n++
            log(item.robotId, "forceUnlock", "ok cmdno=${item.cmdno} cause=$cause")
        }
        logForceUnlockAll(msg = "unlocked=$n cause=$cause"); return n
    }
    // endregion

    fun afterRunThen_100_toStartTimers() {
        // 每分钟扫描机器人状态（找空闲的机器人）
        val rebootBusy = Mutable(false)
        // Each timer gets its own Mutable flag for launchwhenidle, so the slow scan and the
        // per-second tick never share a busy state. Exceptions are caught and logged inside the
        // launched block.
        TimerService.timer(TimeUnit.SECONDS.toMillis(60)) {
            Helpers.launchwhenidle(rebootBusy) {
                try {
                    toScan()
                } catch (e:Throwable) {
                    logStartTimers("WARNING toScan ${e.message}")
                }
            }
            true
        }

        // 每秒扫描重启记录（判断是否离线、解锁）
        val logBusy = Mutable(false)
        TimerService.timer(TimeUnit.SECONDS.toMillis(1)) {
            Helpers.launchwhenidle(logBusy) {
                try {
                    toScanRebootLogs()
                } catch (e:Throwable) {
                    logStartTimers("WARNING toScanRebootLogs ${e.message}")
                }
            }
            true
        }

        logStartTimers(msg = "done")
    }

    /**
     * 扫描机器人状态，找出空闲+在线+未锁定的机器人，
     * 在规则命中时段内按并发上限下发重启。
     */
    fun toScan() {
        // One timestamp serves the hit check and the debounce checks for the whole pass.
        val now = LocalDateTime.now()
        // 本轮已为其创建记录的机器（尚未入锁），用于在单遍内控制并发上限
        val issued = mutableMapOf<Long, Int>()
        val rules = Rule117AutoRebootIPC.cachedlist.bysceneid(0)
        rules.forEach { rule ->
            if (!rule.enabled) return@forEach
            val sceneid = rule.ruleinfo?.sceneid ?: 0L
            // A rule without a positive scene id is skipped before its time window is checked.
            if (sceneid<=0) return@forEach
            // 规则时段非法：跳过并告警，等待人工修正（不下发任何重启）
            rule.invalidReason()?.let { reason ->
                logToScan("WARNING rule=${rule.name} scene=$sceneid invalid: $reason")
                return@forEach
            }
            // 本规则在当前时刻是否命中时段（不命中直接跳过）
            if (!rule.hit(now)) return@forEach

            // An empty robot list means every robot in the rule's scene is a candidate.
            val robotids = rule.robots()
            val robots = RobotLsmService.filter {
                it.info.sceneId == sceneid && (robotids.isEmpty() || robotids.contains(it.robotId))
            }.sortedBy { it.robotId }
            for (robot in robots) {
                // 逐台重新统计「当前重启中」= 已锁定 + 本轮已下发；达到上限即停止该场景后续下发
                val alreadyLocked = countLocked(sceneid)
                val rebooting = alreadyLocked + (issued[sceneid] ?: 0)
                if (rebooting >= rule.maxConcurrent) {
                    logToScan("SKIP rule=${rule.name} scene=$sceneid rebooting=$rebooting " +
                            ">= maxConcurrent=${rule.maxConcurrent}")
                    break
                }
                // Robots rejected here do not count toward the concurrency limit.
                if (!canReboot(robot, rule, now)) continue
                toReboot(robot, rule)
                issued[sceneid] = (issued[sceneid] ?: 0) + 1
            }
        }
    }

    private fun countLocked(sceneid: Long): Int =
        rebootLogs.asMap().values.count { it.sceneId == sceneid && it.locked }

    /**
     * Checks run in order (online and state current, chassis and lift idle, dutyflag UTILIZED, no
     * task, debounce). The first failure is logged and returns false.
     */
    fun canReboot(robot: SmartAgv2403, rule: Rule117AutoRebootIPC, now: LocalDateTime): Boolean {
        // 必须在线且状态最新、空闲、未接管、没有任务
        if (robot.isOnline().not() || robot.isStateUpToDate().not()) {
            logCanReboot(robot, "return offline or state not up to date"); return false
        }
        if (robot.robotstate().run { !chasidle() || !liftidle() }) {
            logCanReboot(robot, "return chas/lift not idle"); return false
        }
        if (robot.dutyflag != RobotDutyFlag.UTILIZED) {
            logCanReboot(robot, "return dutyflag=${robot.dutyflag}"); return false
        }
        if (robot.task().isnotempty()) {
            logCanReboot(robot, "return task=${robot.task().taskId} model=${robot.task().modelCode}"); return false
        }

        // 防抖判定——纯函数
        val last = rebootLogs.getIfPresent(robot.robotId)
        debounceRejectReason(last, rule, now)?.let { reason ->
            logCanReboot(robot, "return $reason")
            return false
        }
        return true
    }

    fun toReboot(robot: SmartAgv2403, rule: Rule117AutoRebootIPC) {
        // The block runs later inside the robot's send, so all conditions are checked again with a
        // fresh time.
        robot.send {
            // 再次校验，防止在排队同步区时状态已变
            val time = LocalDateTime.now()
            if (canReboot(robot, rule, time).not()) {
                logToReboot(robot, "return recheck failed"); return@send
            }
            // The same command number goes into the record and the command, and toScanRebootLogs
            // uses it to look up the ack.
            val nextcmd = robot.inccmdno()
            // Example: logExpiredSeconds of 0 or less gives an ack TTL of 300 seconds.
            val ttl = rule.logExpiredSeconds.takeIf { it>0 } ?: 300L
            // 创建锁定记录（覆盖之前的记录）。
            // 失败记录会立即转 closed 并解锁，因此新记录能自然覆盖旧的
            rebootLogs.put(robot.robotId, RebootLog(robot.robotId, robot.info.sceneId, nextcmd, rule.name, ttl))
            // The record was stored before the command is sent, so isRebootLocked and the next
            // scan already see the lock.
            val cmd = RebootIPCCmd(nextcmd)
            logToReboot(robot, "cmd=$cmd rule=${rule.name}")
            robot.toSendRcsCmd(cmd)
            EventBusService.raise(LiveAlertMsg(this::class.java.simpleName, 117,
                "${robot.robotId}号车 已下发工控机重启指令(rule117)", robot.robotId, robot.info.sceneId, 0, 30))
        }
    }

    fun toScanRebootLogs() {
        val now = LocalDateTime.now()
        val snap = rebootLogs.asMap().values
        for (log in snap) {
            // 单条在【本轮快照遍历】下读一次 RCS 裁定
            val ackSuccess = CommandResultWatchService.succeeded(log.robotId, log.cmdno)
            val ackFailed   = CommandResultWatchService.failed(log.robotId, log.cmdno)
            val robot = RobotLsmService.get(log.robotId)
            // A robot missing from RobotLsmService counts as offline, so it can set offlineSeen.
            val robotOffline = robot == null || robot.isOffline()
            // autoResetReady：RCS 是否允许机器人自动复位
            val autoResetReady = robot?.robotstate()?.autoResetAllowed() == true

            // Nothing is logged when the tick returns null; on an RCS failure, the result code and
            // error message are added.
            tickRebootLog(log, now, ackSuccess, ackFailed, robotOffline, autoResetReady)?.let { reason ->
                if (ackFailed) {
                    // RCS 明确 fail：再细带上 code/errMsg 给排障
                    val resultMsg = CommandResultWatchService.getResultMsg(log.robotId, log.cmdno)
                    logToScanRebootLogs(log, reason +
                        " code=${resultMsg?.resultCode} err=${resultMsg?.errMsg}")
                } else logToScanRebootLogs(log, reason)
            }
            // return message：null=无事
        }
    }

    /**
     * 重启锁的解锁判定：1 ACK成功 记 successTime | 2 RCS 允许自动复位且已成功 解锁 | 3 下线->回线 解锁
     * ACK fail / 锁定超时 兜底解锁
     * 统一传入 now
     */
    // region +++++++++ 重启记录与判定 +++++++++++++++++++++

    data class RebootLog(
        val robotId: Long,
        val sceneId: Long,
        val cmdno: Long,
        val ruleName: String?,
        val expiredSeconds: Long,
        val createTime: LocalDateTime = LocalDateTime.now(),
        @Volatile var successTime: LocalDateTime? = null,
        @Volatile var closed: Boolean = false,
        @Volatile var locked: Boolean = true,
        @Volatile var offlineSeen: Boolean = false,
    )

    /**
     * Returns a log reason, or null when nothing changed. Stage one runs only until the first ack
     * outcome or timeout: success sets successTime, failure closes and unlocks, and an expired TTL
     * closes but keeps the lock. Example: created at 10:00:00 with a 300s TTL and no ack, it
     * closes at 10:05:01 and stays locked until the lock timeout.
     */
    fun tickRebootLog(
        item: RebootLog,
        now: LocalDateTime,
        ackSucceeded: Boolean,
        ackFailed: Boolean,
        robotOffline: Boolean,
        autoResetReady: Boolean = false,
    ): String? {
        var reason: String? = null
        // ───「命令已送达/成功」──
        //   只记成功时间，closed/locked 不动：仅供小时级防抖使用
        //   不能当「重启彻底结束」
        if (item.successTime == null && !item.closed) {
            // Success is checked before failure, and once successTime is set this stage never runs
            // again, so only the first success time is kept.
            if (ackSucceeded) {
                item.successTime = now
                reason = "ack ok"
            } else if (ackFailed) {
                // RCS 明确 fail：视为未执行，立即解锁
                item.closed = true; item.locked = false
                reason = "WARNING ack failed, unlock"
            } else if (item.createTime.plusSeconds(item.expiredSeconds).isBefore(now)) {
                // Closed stops further ack checks but leaves locked set; only the lock rules below
                // can release it.
                item.closed = true
                reason = "WARNING ack timeout"
            }
        }

        // ── 锁判定：把成功与离场/回线显式分开（对称、可 grep） ──
        if (item.locked.not()) return reason

        // ── RCS 允许自动复位且 ACK 已成功：快速解锁 ────────
        if (autoResetReady && item.successTime!=null) {
            // This early return replaces any reason set above in the same tick, such as "ack ok".
            item.locked = false
            return "unlock: autoResetPermission"
        }

        /**
         * offlineSeen is set only on the first offline tick. A robot that stays online and was
         * never seen offline keeps the lock.
         */
        if (robotOffline) {
            // 先断连：记录离线
            if (item.offlineSeen.not()) {
                item.offlineSeen = true
                reason = "offline seen"
            }
        } else if (item.offlineSeen) {
            // 先断连再回线（当前在线）：解锁
            item.locked = false
            reason = "unlock: back online"
        }

        /**
         * Runs whatever the ack state, 600 seconds after createTime. Example: created at 10:00:00
         * and still locked at 10:10:01, it is unlocked, and this reason replaces earlier ones.
         */
        if (item.locked && item.createTime.plusSeconds(LOCK_TIMEOUT_SECONDS).isBefore(now)) {
            // 兜底：锁定超时强制解锁
            item.locked = false
            reason = "WARNING unlock: lock timeout offlineSeen=${item.offlineSeen}"
        }

        return reason
    }

    /**
     * Returns null to allow a reboot. A record that never got successTime (failed or timed out)
     * faces only the lock and the 5-minute gap. Example: success at 09:01 with minIntervalHours=4
     * rejects until 13:01; at exactly 13:01, isAfter is false, so the reboot is allowed.
     */
    fun debounceRejectReason(last: RebootLog?, rule: Rule117AutoRebootIPC, now: LocalDateTime): String? {
        if (last == null) return null
        if (last.locked) return "locked cmdno=${last.cmdno}"
        if (last.createTime.plusMinutes(MIN_RESEND_MINUTES).isAfter(now)) return "last sent at ${last.createTime}"
        val success = last.successTime
        if (success != null && success.plusHours(rule.minIntervalHours).isAfter(now)) return "last success at $success"
        return null
    }
    // endregion

    // region +++++++++ 日志 +++++++++++++++++++++

    private fun logForceUnlock(robotId: Long, msg: Any?) {
        log(robotId, "forceUnlock", msg)
    }

    private fun logForceUnlockAll(msg: Any?) {
        log("forceUnlockAll", msg)
    }

    private fun logStartTimers(msg: Any?) {
        log("toStartTimers", msg)
    }

    private fun logToScan(msg: Any?) {
        log("toScan", msg)
    }

    private fun logCanReboot(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "canReboot", msg)
    }

    private fun logToReboot(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "toReboot", msg)
    }

    /**
     * The command number goes into the method field, so entries for one command group together.
     */
    private fun logToScanRebootLogs(item: RebootLog, msg: Any?) {
        log(item.robotId, "toScanRebootLogs cmdno=${item.cmdno}", msg)
    }
    // endregion
}
