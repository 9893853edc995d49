/*
 * Decides from an uplink errors array whether the robot reports a fault: derive wraps a single
 * flag in Derived, which is true when any object entry has errorLevel FATAL or ERROR.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale

/**
 * 上行 **`errors[]`** 的故障判定规则。
 */
internal object HuarayUplinkFaultRules {
    data class Derived(
        val rcsProtocolErrorFault: Boolean,
    )

    fun derive(errorsArr: JsonArray?): Derived =
        Derived(
            rcsProtocolErrorFault = hasRcsProtocolErrorFault(errorsArr),
        )

    fun errorCountsAsRcsFault(error: JsonObject): Boolean {
        /**
         * The level is trimmed and upper-cased with a fixed locale, so " error " counts and the
         * default locale cannot change the comparison; a missing field does not count.
         */
        val level =
            error.get("errorLevel")?.asString?.trim()?.uppercase(Locale.US).orEmpty()
        return level == "FATAL" || level == "ERROR"
    }

    fun hasRcsProtocolErrorFault(errorsArr: JsonArray?): Boolean {
        // Null and non-object entries are skipped, and the first faulting entry ends the scan.
        if (errorsArr == null || errorsArr.size() == 0) return false
        for (i in 0 until errorsArr.size()) {
            val el = errorsArr.get(i)
            if (el == null || !el.isJsonObject) continue
            if (errorCountsAsRcsFault(el.asJsonObject)) return true
        }
        return false
    }
}
