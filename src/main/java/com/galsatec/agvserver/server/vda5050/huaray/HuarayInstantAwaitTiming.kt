/*
 * Formats and logs how long instant-action waits take. logCompleted logs the time elapsed since
 * the request started. The caller polls maybeLogOverdue, storing the timestamp it returns and
 * passing it back on the next call, so slow-wait warnings first appear after AWAIT_TIMEOUT_SEC and
 * then at most once per that interval.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.common.Helpers
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 即时动作等待日志：本次发令后等待时长；超时/慢日志为**距请求发布经过时间**。
 */
object HuarayInstantAwaitTiming {

    /**
     * This value is both the delay before the first warning and the gap between later warnings.
     */
    private val warnIntervalSec = HuarayInstantAwaitConfig.AWAIT_TIMEOUT_SEC

    /**
     * 999 gives "999ms" and 1500 gives "1.5s"; Locale.US keeps the decimal point a dot.
     */
    fun formatLatency(ms: Long): String =
        if (ms < 1000L) "${ms}ms"
        else String.format(Locale.US, "%.1fs", ms.toDouble() / 1000.0)

    fun logCompleted(robotId: Long, logTag: String, startedMs: Long, message: String) {
        val latencyMs = Helpers.now() - startedMs
        val sn = VDACommandService.serialNumberForLog(robotId)
        VDACommandService.log(robotId, logTag, "serialNumber=$sn $message，响应时间 ${formatLatency(latencyMs)}")
    }

    /**
     * @return 更新后的 lastOverdueWarnMs
     */
    fun maybeLogOverdue(
        robotId: Long,
        logTag: String,
        startedMs: Long,
        lastOverdueWarnMs: Long,
        statusHint: String,
    ): Long {
        val now = Helpers.now()
        val firstWarnAt = startedMs + TimeUnit.SECONDS.toMillis(warnIntervalSec)
        // Worked example with startedMs=0: a call at 2000 does nothing; at 3000 it logs and
        // returns 3000; at 4500 it is skipped because only 1500 ms have passed; at 6000 it logs
        // again.
        if (now < firstWarnAt) {
            return lastOverdueWarnMs
        }
        val warnEveryMs = TimeUnit.SECONDS.toMillis(warnIntervalSec)
        // A lastOverdueWarnMs of 0 means no warning has been logged yet.
        if (lastOverdueWarnMs > 0L && now - lastOverdueWarnMs < warnEveryMs) {
            return lastOverdueWarnMs
        }
        val sn = VDACommandService.serialNumberForLog(robotId)
        VDACommandService.log(
            robotId,
            "$logTag.slow",
            "serialNumber=$sn 已等待 ${formatLatency(now - startedMs)} 仍未完成（$statusHint），继续监听",
        )
        return now
    }
}
