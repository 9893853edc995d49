/*
 * Formats wait latencies and writes completion and slow-wait logs for synchronous instant actions
 * through VDACommandService.log. maybeLogOverdue keeps no state of its own. The caller stores the
 * returned timestamp and passes it back on the next poll, and 0 means no warning has been logged
 * yet.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.common.Helpers
import java.util.Locale
import java.util.concurrent.TimeUnit

/** 同步即时指令等待的耗时格式化与节流日志。 */
object HikInstantAwaitTiming {
    private const val warnIntervalSec = 3L

    fun formatLatency(ms: Long): String = when {
        // Example: 999 gives 999ms; 1500 gives 1.5s, always with one decimal and a dot because of
        // Locale.US.
        ms < 1000L -> "${ms}ms"
        else -> String.format(Locale.US, "%.1fs", ms / 1000.0)
    }

    fun logCompleted(robotId: Long, logTag: String, startedMs: Long, message: String) {
        val latencyMs = Helpers.now() - startedMs
        VDACommandService.log(
            robotId,
            logTag,
            "serialNumber=${VDACommandService.serialNumberForLog(robotId)} $message，响应时间 ${formatLatency(latencyMs)}"
        )
    }

    /** 返回更新后的 lastOverdueWarnMs；下发满 warnIntervalSec 后、且距上次告警不少于该间隔时才打日志。 */
    fun maybeLogOverdue(
        robotId: Long,
        logTag: String,
        startedMs: Long,
        lastOverdueWarnMs: Long,
        statusHint: String,
    ): Long {
        val now = Helpers.now()
        val warnEveryMs = TimeUnit.SECONDS.toMillis(warnIntervalSec)
        if (now < startedMs + warnEveryMs) return lastOverdueWarnMs
        // Example: with a start at 0, a call at 3000 logs and returns 3000; a call at 5000 is
        // within 3000 ms of that and returns 3000 without logging.
        if (lastOverdueWarnMs > 0L && now - lastOverdueWarnMs < warnEveryMs) return lastOverdueWarnMs
        VDACommandService.log(
            robotId,
            "$logTag.slow",
            "serialNumber=${VDACommandService.serialNumberForLog(robotId)} 已等待 ${formatLatency(now - startedMs)} 仍未完成（$statusHint），继续监听",
        )
        return now
    }
}
