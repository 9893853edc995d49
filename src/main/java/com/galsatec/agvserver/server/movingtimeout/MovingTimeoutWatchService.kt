/*
 * Watches online robots on a fixed timer and flags any whose chassis stays in a move or rotate
 * command without measurable speed for too long. A timer started once raises "afterTimerTicked".
 * The collect step then appends MovingLog samples to a bounded per-robot queue in gMovingLogs.
 * toCheckMovingTimeout reads the tail of that queue and raises "afterMovingTimeout" or
 * "afterRotateTimeout" with the scene's rule. The handlers reset, switch to go-around planning or
 * raise an alarm, and mark the robot in gCoolDownCache so it is not handled again for 30 seconds.
 */
package com.galsatec.agvserver.server.movingtimeout

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.constant.ChasStateFlag
import com.galsatec.agvserver.server.constant.PlanningMode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.AfterSentErrorResetCmdEvent
import com.galsatec.agvserver.server.event.AfterSentRaiseAlarmCmdEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.RcsCmdBase
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ErrorResetCmd
import com.galsatec.agvserver.server.rcs.agvcmd.RaiseAlarmCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideForwardCmd
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule69ResetChasWhenMovingTimeout
import com.galsatec.common.Helpers
import com.galsatec.common.objects.Mutable
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.timer.TimerService
import com.google.common.cache.CacheBuilder

import java.util.concurrent.TimeUnit

/** 移动、旋转超时监控 */
object MovingTimeoutWatchService : ServiceBase() {

    /** 总开关 */
    @Volatile
    var enabled = true

    /** 移动状态收集间隔。 */
    const val gCollectTimerSeconds = 5
    /**
     * Caps each robot's queue at 100 samples, which is about 500 seconds of history at the
     * 5-second collect interval.
     */
    const val gMaxCollectCount = 100
    /**
     * 线速度判断阈值
     */
    @Volatile
    var gLinearSpeedThreshold = 0.01
    /**
     * 角速度判断阈值
     */
    @Volatile
    var gAngularSpeedThreshold = 0.1

    /** 缓存AGV移动日志 */
    private val gMovingLogs = CacheBuilder.newBuilder().expireAfterAccess(7, TimeUnit.DAYS)
        .build<Long, SizeLimitedQueue<MovingLog>>()

    /**
     * Fallback rule used when the robot's scene has no cached Rule69 entry.
     */
    private val gDefaultRule69 = Rule69ResetChasWhenMovingTimeout()

    /**
     * 冷却 30 秒。
     */
    private val gCoolDownCache = CacheBuilder.newBuilder()
        .expireAfterWrite(30L, TimeUnit.SECONDS)
        .build<Long, Boolean>()

    /**
     * Writes to the robot table, with this object's simple class name as the source and the
     * caller's method name as the tag.
     */
    fun log(robotid: Long, method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.robot, robotid, this::class.java.simpleName, method, msg)
    }

    /**
     * Sets up one repeating timer at 5 × 1000 = 5000 ms. The same busy flag is passed to every
     * tick's launchwhenidle call.
     */
    fun afterRunThen_100_toStartWatchTimer() {
        val timermillis = TimeUnit.SECONDS.toMillis(gCollectTimerSeconds.toLong())
        val busy = Mutable(false)
        TimerService.timer(timermillis) {
            if (!enabled) {
                // When disabled, the tick only logs a warning and skips collection, but it still
                // returns true, as the normal path does.
                return@timer true.also { afterRunThen_100_toStartWatchTimer_log("WARNING !enabled") }
            }
            Helpers.launchwhenidle(busy, true)
            {
                raise("afterTimerTicked")
            }
            true
        }
    }

    /**
     * 按间隔调起。收集AGV移动日志
     */
    fun afterTimerTickedThen_100_toCollectMovingLog() {
        // Offline robots are skipped; their queues are left unchanged until the 7-day access
        // expiry drops them.
        val robotlist = RobotLsmService.filter { it.isOnline() }

        // 逐个机器人收集移动日志
        for (robot in robotlist) {
            val state = robot.robotstate()
            val q = gMovingLogs.get(robot.robotId) {
                SizeLimitedQueue<MovingLog>(gMaxCollectCount)
            }

            // 线速度和角速度都未超过阈值时，视为底盘未动
            val userotate = Math.abs(state.angularSpeed) > gAngularSpeedThreshold
            // A robot counts as stopped only if both speeds are at or below their thresholds. For
            // example, linear 0.005 with angular 0.05 is stopped, while linear 0.02 is moving and
            // clears the queue.
            val usemove = Math.abs(state.linearSpeed) > gLinearSpeedThreshold
            if (!userotate && !usemove) {
                // Samples build up only while the robot reports it is moving but the chassis shows
                // no speed.
                if (!robot.ismoving()) { // 机器人不在移动中，清空移动日志
                    q.clear()
                } else {
                    // Captured before the push, so the first sample of a run is stored but not
                    // checked; a check needs at least two samples.
                    val emptyflag = q.isempty()
                    // 依次入队
                    q.push(afterTimerTickedThen_100_toCollectMovingLog_toCreateMovingLog(robot) ?: continue)
                    if (emptyflag) {
                        continue
                    }

                    // 至少要两个元素时才判断移动超时
                    toCheckMovingTimeout(robot, q.all()) // 确认移动超时
                }
            } else {
                q.clear()
            }
        }
    }

    /**
     * 判断超时
     */
    fun toCheckMovingTimeout(robot: SmartAgv2403, logs: List<MovingLog>) {
        // Returns early for 30 seconds after any timeout action on this robot.
        val coolDown = gCoolDownCache.getIfPresent(robot.robotId) ?: false
        if (coolDown) {
            toCheckMovingTimeout_log(robot, "return cooling down")
            return
        }

        val last = logs.lastOrNull() ?: return

        val rule = let {
            val rule = Rule69ResetChasWhenMovingTimeout.cachedlist.bysceneid(robot.info.sceneId).firstOrNull()
            rule
        } ?: gDefaultRule69

        // The timeout plus 5 seconds sets the look-back window. For example,
        // moving_timeout_seconds = 30 gives expires = 35.
        val expires = if (last.rotating()) {
            rule.rotate_timeout_seconds + 5
        } else {
            rule.moving_timeout_seconds + 5 // 加5秒，确保可以收集到指定数量的日志。
        }

        // 只看此时间之后的日志
        val expirenanos = Helpers.nanos() - TimeUnit.SECONDS.toNanos(expires.toLong())

        // Keeps only the newest run of samples that share the last cmdno and fall inside the
        // window. It stops at the first older sample or the first one with a different cmdno.
        val lst = logs.takeLastWhile { it.cmdno == last.cmdno && it.timenanos >= expirenanos }
        val lastcmd = lst.lastOrNull()?.cmd ?: return

        // 刚进入移动/旋转状态的filter掉，不需要判
        if (!lst.all { it.chasflag == ChasStateFlag.doing.code && it.cmd === lastcmd }) {
            return
        }

        // 连续多少个元素都在移动/旋转中，且动作间隔超过指定秒数
        if (lst.size < (expires - 5) / gCollectTimerSeconds) {
            return
        }

        toCheckMovingTimeout_log(robot, "WARNING moving timeout, cmd=${lastcmd}")

        // Command types not listed here raise no event.
        when (lastcmd) {
            is ChasForwardCmd,
            is ChasBackwardCmd,
            is SideForwardCmd,
            is SideBackwardCmd -> {
                raise("afterMovingTimeout", robot, rule)
            }
            is ChasRotateCmd -> {
                raise("afterRotateTimeout", robot, rule)
            }
        }
    }

    /**
     * 移动超时处理
     */
    fun afterMovingTimeoutThen_100_toDetectResetMode(robot: SmartAgv2403, rule: Rule69ResetChasWhenMovingTimeout) {
        toDetectResetMode(robot, rule)
    }

    /**
     * 走到这里说明已超时。
     * 根据规则决定需要什么操作。三个选项：复位、绕行、报警
     */
    fun toDetectResetMode(robot: SmartAgv2403, rule: Rule69ResetChasWhenMovingTimeout) {
        // The cooldown is written before the action, so later ticks within 30 seconds return early
        // in toCheckMovingTimeout.
        gCoolDownCache.put(robot.robotId, true)

        when (rule.resetMode) {
            Rule69ResetChasWhenMovingTimeout.ResetMode.RESET -> {
                toForceReset(robot) // 强制复位
            }
            Rule69ResetChasWhenMovingTimeout.ResetMode.CANCEL_AND_GO_AROUND -> {
                toGoAround(robot) // 切换为绕行
            }
            Rule69ResetChasWhenMovingTimeout.ResetMode.RAISE_ALARM -> {
                toRaiseAlarm(robot) // 触发rcs报警。
            }
        }
    }

    /**
     * 旋转超时监控处理
     */
    fun afterRotateTimeoutThen_100_toForceReset(robot: SmartAgv2403, rule: Rule69ResetChasWhenMovingTimeout) {
        // Rotation timeouts have no go-around option. Any mode other than RESET falls back to
        // raising an alarm. The cooldown is set before acting, as on the moving path.
        gCoolDownCache.put(robot.robotId, true)
        when (rule.resetMode) {
            Rule69ResetChasWhenMovingTimeout.ResetMode.RESET -> {
                toForceReset(robot) // 强制复位
            }
            else -> toRaiseAlarm(robot)
        }
    }

    /**
     * 触发报警
     */
    fun toRaiseAlarm(robot: SmartAgv2403) {
        toRaiseAlarm_log(robot, "begin")
        // The command number is incremented inside the send block, right before the command is
        // built.
        robot.send {
            val cmd = RaiseAlarmCmd(
                41310,
                "强制复位",
                robot.inccmdno()
            )

            toRaiseAlarm_log(robot, "cmd=$cmd")
            robot.toSendRcsCmd(cmd)

            // Published after sending, so listeners see the command that was actually sent.
            EventBusService.raise(AfterSentRaiseAlarmCmdEvent(robot, cmd, MovingTimeoutWatchService))
        }
    }

    /**
     * 强制复位
     */
    fun toForceReset(robot: SmartAgv2403) {
        toForceReset_log(robot, "begin")

        robot.send {
            // Built with option 0 and a fresh command number.
            val cmd = ErrorResetCmd(
                option = 0,
                cmdno = robot.inccmdno()
            )

            toForceReset_log(robot, "cmd=$cmd")
            robot.toSendRcsCmd(cmd) // 发送复位指令
            EventBusService.raise(AfterSentErrorResetCmdEvent(robot, cmd, MovingTimeoutWatchService))
        }
    }

    /**
     * 切换为绕行规划模式
     */
    fun toGoAround(robot: SmartAgv2403) {
        toGoAround_log(robot, "begin")

        robot.send {
            val mode = PlanningMode.GOAROUND
            toGoAround_log(robot, "switching planning mode=$mode")
            // Only the robot's planning mode changes here; no RCS command is sent by this method.
            robot.planningMode = mode
        }
    }

    // region log

    private fun afterRunThen_100_toStartWatchTimer_log(msg: Any?) {
        // Uses robot id 0 because the timer is not tied to one robot.
        log(0L, "toStartWatchTimer", msg)
    }

    /**
     * 当前机器人最后执行的是走或者旋转命令时，创建移动日志。
     * 根据当前机器人的状态，创建移动日志
     */
    private fun afterTimerTickedThen_100_toCollectMovingLog_toCreateMovingLog(robot: SmartAgv2403): MovingLog? {
        // Returns null when the robot has no state or no last chassis command.
        val state = robot.robotstate() ?: return null
        val clog = robot.lastchascmd() ?: return null

        when (clog.cmd) {
            is ChasForwardCmd,
            is ChasBackwardCmd,
            is ChasRotateCmd,
            is SideForwardCmd,
            is SideBackwardCmd -> {
                // Only the five forward, backward, side and rotate command types produce a sample.
                // Any other command yields null.
                return MovingLog(robot.robotId, (clog.cmd as RcsCmdBase).taskNo, clog.cmd, state.chasStateFlag)
            }
        }
        return null
    }

    private fun toCheckMovingTimeout_log(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "toCheckMovingTimeout", msg)
    }

    private fun toRaiseAlarm_log(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "toRaiseAlarm", msg)
    }

    private fun toForceReset_log(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "toForceReset", msg)
    }

    private fun toGoAround_log(robot: SmartAgv2403, msg: Any?) {
        log(robot.robotId, "toGoAround", msg)
    }
    // endregion
}
