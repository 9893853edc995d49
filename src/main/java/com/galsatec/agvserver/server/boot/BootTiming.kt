/*
 * Builds the text of boot-timing log lines and prints them. Each body builder (main entry, a wait,
 * one service, the statistics) only returns a string. line wraps a body with the MARK prefix and a
 * millisecond offset, and emit is the only function that prints. wallNow supplies the wall-clock
 * text that enterBody and statisticsBody take, and ServiceCost values feed statisticsBody.
 */
package com.galsatec.agvserver.server.boot

import java.lang.management.ManagementFactory
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * @brief 启动计时输出：各条目文本与汇总统计，均为纯函数，由emit统一输出
 */
object BootTiming {

    /** @brief 日志里每行都带的固定前缀 */
    const val MARK = "启动计时"

    /** @brief 单服务耗时达到此值即在统计里点名（毫秒），为统计的默认阈值 */
    const val SLOW_MS = 200L

    // jvmStartMs JVM启动时刻（RuntimeMXBean.getStartTime()）

    private val jvmStartMs = ManagementFactory.getRuntimeMXBean().startTime

    // wallFormat 墙钟格式（毫秒精度）

    private val wallFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")

    /** @brief 距JVM启动的毫秒数（now与origin可注入） */

    fun elapsedMs(nowMs: Long = System.currentTimeMillis(), originMs: Long = jvmStartMs): Long = nowMs - originMs

    /** @brief 墙钟时刻文本（now可注入） */

    fun wallNow(now: LocalDateTime = LocalDateTime.now()): String = wallFormat.format(now)

    /** @brief 包装一行输出文本：前缀+条目+距JVM启动毫秒数 */

    fun line(body: String, elapsedMs: Long): String =
        "${MARK} ${body} 距JVM启动${elapsedMs}毫秒"

    /** @brief 进入main的条目：墙钟时刻 */

    fun enterBody(wall: String): String = "进入main 时刻=${wall}"

    /** @brief 等待某项的条目：结果、本段耗时与尝试次数 */

    fun waitBody(name: String, ok: Boolean, costMs: Long, attempts: Int): String {
        // A false ok is always reported as a missing environment variable; no other failure reason
        // is shown.
        val result = if(ok) "成功" else "环境变量缺失"
        return "等待${name} 结果=${result} 本段耗时${costMs}毫秒 尝试${attempts}次"
    }

    /** @brief 单个服务的条目：完成或失败及本段耗时 */

    fun serviceBody(name: String, costMs: Long, failed: Boolean): String {
        val state = if(failed) "失败" else "完成"
        return "服务${name} ${state} 本段耗时${costMs}毫秒"
    }

    /**
     * @brief 汇总条目：服务总数/失败数/合计/平均/最慢/达到阈值的个数与占合计百分比，并逐个点名
     */
    fun statisticsBody(costs: List<ServiceCost>, wall: String, thresholdMs: Long = SLOW_MS): String {
        // The early return also guards the steps below, since the average would divide by zero and
        // maxBy throws on an empty list.
        if(costs.isEmpty()) {
            return "统计 时刻=${wall} 服务0个"
        }
        val sum = costs.sumOf { it.costMs }
        val failed = costs.count { it.failed }
        // Integer division truncates, so a total of 1001 over 3 services gives an average of 333.
        val avg = sum / costs.size
        val slowest = costs.maxBy { it.costMs }
        // The threshold is inclusive, and the slow services are sorted slowest first for the
        // naming list.
        val slow = costs.filter { it.costMs >= thresholdMs }.sortedByDescending { it.costMs }
        val slowSum = slow.sumOf { it.costMs }
        // The percentage is truncated. For example, with costs 300, 250 and 50 and the 200
        // threshold, the total is 600, the slow sum is 550, and 55000 / 600 gives 91.
        val pct = if(sum == 0L) 0L else (slowSum * 100) / sum

        val detail = if(slow.isEmpty()) "无" else slow.joinToString("，") { "${it.name}${it.costMs}毫秒" }
        return "统计 时刻=${wall} 服务${costs.size}个 失败${failed}个 合计${sum}毫秒 平均${avg}毫秒 " +
            "最慢${slowest.name}${slowest.costMs}毫秒 达到${thresholdMs}毫秒的${slow.size}个占合计${pct}% $detail"
    }

    /** @brief 以当前距JVM启动的毫秒数输出一行 */

    fun emit(body: String) {
        // The offset is read when emit runs, not when the body was built.
        val s = line(body, elapsedMs())
        println(s)
    }
}
