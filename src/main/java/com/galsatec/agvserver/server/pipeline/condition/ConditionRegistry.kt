/*
 * Keeps the fixed list of predefined conditions and an index of it by code. find reads the index,
 * while codes, duplicatedCodes and invalidCodes recompute from the list. selfCheck logs any
 * duplicate or malformed codes and reports whether the registry is consistent.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable

object ConditionRegistry {

    val ALL: List<IPredefinedCondition> = listOf(
        // ===== 状态 =====
        IsChasIdleCondition,
        IsLiftIdleCondition,
        IsChargingCondition,
        IsPositionKnownCondition,
        IsAtTakingTargetCondition,
        IsAtPuttingTargetCondition,
        IsLiftSlotEmptyCondition,
        HasBoxOnLiftCondition,
        HasEmptyLayerCondition,
        // ===== 任务请求 =====
        HasBoxToTakeCondition,
        HasBoxToPutCondition,
        HasNotifyableTakenBoxCondition,
        HasNotifyablePuttedBoxCondition,
        IsTakingTargetPendingCondition,
        IsPuttingTargetPendingCondition,
        IsPuttingTargetOnLiftCondition,
        ShouldKeepTakingCondition,
        // ===== 停/取消 =====
        IsDutyPausedCondition,
        IsTaskPausedCondition,
        // ===== WCS 请求 =====
        IsTakeStationReadyCondition,
        IsPutStationReadyCondition,
        IsWcsTakingAllowedCondition,
        IsWcsPuttingAllowedCondition,
    )

    /**
     * associateBy keeps the last condition for a repeated code, so an earlier one with the same
     * code cannot be reached through find; duplicatedCodes reports such clashes.
     */
    private val byCode: Map<String, IPredefinedCondition> = ALL.associateBy { it.code() }

    fun find(code: String): IPredefinedCondition? = byCode[code]

    fun codes(): List<String> = ALL.map { it.code() }.sorted()

    fun duplicatedCodes(): List<String> =
        ALL.map { it.code() }.groupingBy { it }.eachCount().filter { it.value > 1 }.keys.sorted()

    fun invalidCodes(): List<String> =
        ALL.map { it.code() }.filter { !isKebabCase(it) }.distinct().sorted()

    /**
     * Accepts a lowercase letter first, then lowercase letters, digits and single dashes, with no
     * trailing dash. For example "has-box-on-lift" passes, "has--box" fails at the second dash,
     * "box-" fails after the loop, and "9box" fails on its first character.
     */
    private fun isKebabCase(code: String): Boolean {
        if (code.isEmpty()) return false
        if (code[0] !in 'a'..'z') return false
        var lastWasDash = false
        for (c in code) {
            when {
                c in 'a'..'z' || c in '0'..'9' -> lastWasDash = false
                c == '-' -> {
                    if (lastWasDash) return false
                    lastWasDash = true
                }
                else -> return false
            }
        }
        if (lastWasDash) return false
        return true
    }

    private fun log(method: String, msg: Any? = "called") {
        // Not tied to any robot, so it logs to the root table with robot id -1.
        InfluxLogger.log(InfluxTable.root, -1, this::class.java.simpleName, method, msg)
    }

    fun selfCheck(): Boolean {
        val dup = duplicatedCodes()
        val invalid = invalidCodes()
        if (dup.isNotEmpty()) log("selfCheck", "ERROR duplicated condition codes=$dup")
        if (invalid.isNotEmpty()) log("selfCheck", "ERROR invalid condition codes=$invalid")
        // Both checks are logged before returning, so one call reports every problem; the result
        // is true only when both lists are empty.
        return dup.isEmpty() && invalid.isEmpty()
    }
}
