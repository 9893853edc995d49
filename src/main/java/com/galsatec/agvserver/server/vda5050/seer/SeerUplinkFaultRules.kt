/*
 * Decides which entries of a VDA errors array count as RCS protocol faults. derive scans the whole
 * array and also reports whether errorType 54025 appears. errorListForRcs returns the distinct
 * error types of the counting entries in first-seen order. Both rely on errorCountsAsRcsFault,
 * which counts the forced types at any level and all other types only at FATAL or ERROR level.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale

/**
 * Seer VDA error 判定（纯逻辑）。
 *
 * **54025（急停模组请求软件失能）**：置 [Derived.has54025]；是否计入 [Derived.rcsProtocolErrorFault] 仍按 errorLevel 判定。
 *
 * **53145**：不论 errorLevel，均计入 rcsProtocolErrorFault 并上报平台故障码。
 *
 * 其它码：errorLevel 为 FATAL / ERROR 计入 rcsProtocolErrorFault。
 */
object SeerUplinkFaultRules {

    private const val SOFT_EMC_MOTOR_DISABLE_ERROR_TYPE = 54025

    /** 即使 errorLevel 为 WARNING，也计入 rcsProtocolErrorFault 并可上报的 errorType。 */
    private val FORCE_RCS_FAULT_ERROR_TYPES: Set<Int> = setOf(53145)

    data class Derived(
        val rcsProtocolErrorFault: Boolean,
        val has54025: Boolean,
    )

    /**
     * A null or empty array leaves both flags false. A non-object element sets the fault flag
     * here, but errorListForRcs skips it, so it adds no type to that list.
     */
    fun derive(errorsArr: JsonArray?): Derived {
        var has54025 = false
        var fault = false
        errorsArr?.forEach { el ->
            if (!el.isJsonObject) {
                // 非 JSON 对象属异常结构：视为协议故障
                fault = true
                return@forEach
            }
            val o = el.asJsonObject
            val t = parseErrorTypeInt(o)
            // 54025 is flagged whatever its level; it counts as a fault only if
            // errorCountsAsRcsFault also accepts it.
            if (t == SOFT_EMC_MOTOR_DISABLE_ERROR_TYPE) has54025 = true
            if (errorCountsAsRcsFault(o)) fault = true
        }
        return Derived(rcsProtocolErrorFault = fault, has54025 = has54025)
    }

    /** 与 [derive] 中「计入 RCS 协议故障」的条目一致，去重后有序 errorType。 */
    fun errorListForRcs(errorsArr: JsonArray?): List<Int> {
        if (errorsArr == null || errorsArr.size() == 0) return emptyList()
        val out = linkedSetOf<Int>()
        errorsArr.forEach { el ->
            if (!el.isJsonObject) return@forEach
            val o = el.asJsonObject
            if (!errorCountsAsRcsFault(o)) return@forEach
            // An entry that counts as a fault but has an unparseable errorType sets the fault in
            // derive yet is missing from this list.
            parseErrorTypeInt(o)?.let { out.add(it) }
        }
        return out.toList()
    }

    /** 单条 VDA `errors[]` 是否计入 rcsProtocolErrorFault（供 [errorListForRcs]、[derive] 共用）。 */
    fun errorCountsAsRcsFault(error: JsonObject): Boolean {
        val t = parseErrorTypeInt(error)
        if (t != null && t in FORCE_RCS_FAULT_ERROR_TYPES) return true
        // The level is trimmed and upper-cased, so " error " counts. A missing errorLevel becomes
        // the empty string, which matches neither level.
        if (error.get("errorLevel")?.asString?.trim()?.uppercase(Locale.US) ?: "" in listOf("FATAL", "ERROR")) return true
        return false
    }

    internal fun parseErrorTypeInt(el: JsonObject): Int? {
        val typ = el.get("errorType") ?: return null
        if (!typ.isJsonPrimitive) return null
        val p = typ.asJsonPrimitive
        // A numeric value is read directly. A string is trimmed and parsed, so " 54025 " gives
        // 54025 and "abc" gives null. Objects, arrays and booleans give null.
        return when {
            p.isNumber -> p.asInt
            p.isString -> p.asString.trim().toIntOrNull()
            else -> null
        }
    }
}
