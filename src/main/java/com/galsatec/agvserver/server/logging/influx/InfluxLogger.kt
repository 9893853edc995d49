/*
 * Filters log records and sends the ones that pass to the shared influx logger, or to the console
 * when the global switch is off. A record whose table is not in enabledTableSet and whose positive
 * robot id is not in enabledRobotSet passes only during the open part of a repeating time window.
 * Tables in ignoredTableSet are held to that same window whatever their robot. The sets are
 * copy-on-write, so they can be changed while other threads read them during logging.
 */
package com.galsatec.agvserver.server.logging.influx

import com.galsatec.common.time.DateExtention
import java.time.LocalDateTime
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * influx 日志
 */
object InfluxLogger {

    /**
     * 全局开关
     */
    var enabled = true

    /**
     * 不采样的表集合
     */
    val enabledTableSet: MutableSet<Int> = CopyOnWriteArraySet<Int>()

    /**
     * 不采样的机器人集合
     */
    val enabledRobotSet: MutableSet<Long> = CopyOnWriteArraySet<Long>()

    /**
     * 按表不记录的日志表集合
     */
    val ignoredTableSet: MutableSet<Int> = CopyOnWriteArraySet<Int>()

    /**
     * 每x毫秒的输出第一个毫秒, 多余的则忽略
     */
    var ignoredLogWindowPeriodMs = 15000L
        set(value) {
            // The period is never below 100 ms; setting 50 stores 100.
            field = value.coerceAtLeast(100)
        }

    /**
     * x时间窗内开放给用于通过的时间
     */
    var ignoredLogWindowOpenMs = 1000L
        set(value) {
            // Clamped against the period as it stands when this is set, then raised to at least
            // 100. With a 15000 ms period, setting 20000 stores 15000 and setting 10 stores 100. A
            // later change to the period does not re-clamp this value.
            field = value.coerceAtMost(ignoredLogWindowPeriodMs).coerceAtLeast(100)
        }

    init {
        /**
         * 默认的采样列表
         */
        enabledTableSet.add(InfluxTable.control.ordinal)
    }

    private fun inSampleWindow(): Boolean {
        val currentTime = System.currentTimeMillis()
        // The window is aligned to the epoch. With a period of 15000 and an open time of 1000, a
        // time of 30990400 gives remainder 400 and passes. A time of 31000500 gives remainder
        // 10500 and is dropped. So about one second in every fifteen passes.
        return (currentTime % ignoredLogWindowPeriodMs) < ignoredLogWindowOpenMs
    }

    fun log(table: InfluxTable, robotid: Long, classtag: String, methodtag: String, msg: Any?) {
        if (!enabledTableSet.contains(table.ordinal)) {
            // A robot id of 0 or below skips the sampling check. Callers that pass 0 are therefore
            // logged whenever their table is not ignored.
            if (robotid > 0 && !enabledRobotSet.contains(robotid)) {
                // 不是采样机器人的日志, 检查是否在抽样允许的窗口中
                if (!inSampleWindow()) {
                    return
                }
            }
        }

        // This check runs even for sampled tables and robots, so an ignored table is always
        // limited to the window.
        if (ignoredTableSet.contains(table.ordinal)) {
            if (!inSampleWindow()) {
                // 记录的被忽略的表中
                return
            }
        }

        if (enabled) {
            com.galsatec.common.logging.influx.InfluxLogger.log(
                table.name,
                robotid,
                classtag,
                methodtag,
                msg
            )
        } else {
            // 全局使用控制台
            val datetime = LocalDateTime.now().format(DateExtention.gFormat2Millis)
            val tname = "[${Thread.currentThread().name}]"
            println("${datetime} $tname $classtag.$methodtag $msg")
        }
    }

    fun isRobotEnabled(robotid: Long): Boolean {
        return robotid > 0 && enabledRobotSet.contains(robotid)
    }

    fun setRobotEnabled(robotid: Long, enabled: Boolean) {
        when (enabled) {
            true -> if (!enabledRobotSet.contains(robotid)) enabledRobotSet.add(robotid)
            else -> if (enabledRobotSet.contains(robotid)) enabledRobotSet.remove(robotid)
        }
    }

    fun isTableEnabled(table: InfluxTable): Boolean {
        // This reflects only ignoredTableSet; membership in enabledTableSet has no effect on the
        // result.
        return !ignoredTableSet.contains(table.ordinal)
    }

}
