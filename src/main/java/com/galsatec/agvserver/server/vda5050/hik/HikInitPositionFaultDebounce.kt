/*
 * Debounces RCS protocol-error faults for each robot. A counting error in the uplink's errors
 * array that is not a map-missing error reports a fault at once. An error that looks like a
 * missing SLAM map during a map switch must appear in STREAK_TO_FAULT consecutive frames before it
 * counts. A concurrent map keyed by robot id holds the streak, and clear removes it. Robot ids of
 * zero or below skip the debounce and leave the streak map untouched.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.google.gson.JsonObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * RCS 在切换新地图期间会短暂上报「没有有效可使用的SLAM地图/无法上线」，连续若干帧后才视为稳定故障。
 */
object HikInitPositionFaultDebounce {

    /**
     * Frames one to four of a streak return false, and the fifth consecutive transient frame is
     * the first to report a fault.
     */
    const val STREAK_TO_FAULT: Int = 5

    const val ACTION_INIT_POSITION = "initPosition"

    private val TRANSIENT_ERROR_TYPE_MARKERS = listOf("SLAM地图未配置", "地图未配置")
    private val TRANSIENT_DESC_MARKERS = listOf("没有有效可使用的SLAM地图", "无法上线")

    /**
     * A missing entry means a streak of zero, as currentStreak shows.
     */
    private val streakByRobot = ConcurrentHashMap<Long, Int>()

    fun hasRcsProtocolErrorFaultAfterDebounce(robotId: Long, json: JsonObject): Boolean {
        if (robotId <= 0L) {
            return HikUplinkFaultRules.hasRcsProtocolErrorFault(json.getAsJsonArray("errors"))
        }
        val errorsArr = json.getAsJsonArray("errors")
        if (errorsArr == null || errorsArr.size() == 0) {
            streakByRobot.remove(robotId)
            return false
        }
        var hasHardFault = false
        var hasTransientFault = false
        for (i in 0 until errorsArr.size()) {
            val obj = errorsArr[i]?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            // Errors that HikUplinkFaultRules does not count are ignored, so a frame holding only
            // such errors resets the streak.
            if (!HikUplinkFaultRules.errorCountsAsRcsFault(obj)) continue
            if (isTransientInitPositionMapFault(obj)) {
                hasTransientFault = true
            } else {
                hasHardFault = true
            }
        }
        // A hard fault wins even if transient errors share the frame, and it resets the streak so
        // later transient frames count again from 1.
        if (hasHardFault) {
            streakByRobot.remove(robotId)
            return true
        }
        if (!hasTransientFault) {
            streakByRobot.remove(robotId)
            return false
        }

        // If the stored streak is 3, this frame makes it 4 and returns false. The next frame makes
        // it 5, logs once and returns true, and every later transient frame returns true without
        // logging.
        val streak = (streakByRobot[robotId] ?: 0) + 1
        streakByRobot[robotId] = streak
        if (streak < STREAK_TO_FAULT) {
            val initPositionInFlight = hasInitPositionInFlight(json)
            VDACommandService.log(
                robotId,
                "HikInitPosFaultDebounce",
                "切图瞬态错第 ${streak}/4 帧，暂不映 er（initPositionInFlight=$initPositionInFlight）",
            )
            return false
        }
        if (streak == STREAK_TO_FAULT) {
            VDACommandService.log(
                robotId,
                "HikInitPosFaultDebounce",
                "切图瞬态错已连续 $streak 帧，开始映 er",
            )
        }
        return true
    }

    fun currentStreak(robotId: Long): Int = streakByRobot[robotId] ?: 0

    fun clear(robotId: Long) {
        streakByRobot.remove(robotId)
    }

    private fun isTransientInitPositionMapFault(error: JsonObject): Boolean {
        return errorLooksLikeSlamMapMissing(error)
    }

    private fun errorLooksLikeSlamMapMissing(error: JsonObject): Boolean {
        val type = error.get("errorType")?.asString?.trim().orEmpty()
        // A matching errorType is enough on its own.
        if (TRANSIENT_ERROR_TYPE_MARKERS.any { type.contains(it) }) return true

        val desc = error.get("errorDescription")?.asString?.trim().orEmpty()
        // A description match counts only if 地图 appears in the description or type, or the type
        // contains SLAM in any case. Otherwise the method returns false without checking the
        // references.
        if (TRANSIENT_DESC_MARKERS.any { desc.contains(it) }) {
            return desc.contains("地图") || type.contains("地图") || type.contains("SLAM", ignoreCase = true)
        }

        // 错误引用中 main_code=6、sub_code=39 同样视为地图缺失
        val refs = error.getAsJsonArray("errorReferences") ?: return false
        var main: String? = null
        var sub: String? = null
        for (i in 0 until refs.size()) {
            val r = refs[i]?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            // Keys are matched without regard to case, and a later duplicate key overwrites an
            // earlier one.
            when (r.get("referenceKey")?.asString?.trim()?.lowercase(Locale.US)) {
                "main_code" -> main = r.get("referenceValue")?.asString?.trim()
                "sub_code" -> sub = r.get("referenceValue")?.asString?.trim()
            }
        }
        // Both codes must be present, and each must equal these trimmed values exactly.
        return main == "6" && sub == "39"
    }

    /**
     * Returns true if any initPosition action is still pending or active; in this object its
     * result is only logged.
     */
    fun hasInitPositionInFlight(json: JsonObject): Boolean {
        val arr = json.getAsJsonArray("actionStates") ?: return false
        for (i in 0 until arr.size()) {
            val o = arr[i]?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val type = HikActionCompletion.normalizeActionType(o.get("actionType")?.asString)
            if (type != ACTION_INIT_POSITION) continue
            val st = HikActionCompletion.normalizeStatus(o.get("actionStatus")?.asString)
            if (st in setOf("WAITING", "INITIALIZING", "RUNNING", "PAUSED")) return true
        }
        return false
    }
}
