/*
 * Decides whether a Hik errors array counts as an RCS protocol fault. The answer is true as soon
 * as any entry is a JSON object whose errorLevel, trimmed and uppercased, is FATAL or ERROR.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale

/**
 * 海康上报 errors → RCS 协议故障标志：仅当 errorLevel 为 FATAL/ERROR 时计为故障。
 */
object HikUplinkFaultRules {

    data class Derived(val rcsProtocolErrorFault: Boolean)

    fun derive(errorsArr: JsonArray?): Derived = Derived(
        rcsProtocolErrorFault = hasRcsProtocolErrorFault(errorsArr),
    )

    fun errorCountsAsRcsFault(error: JsonObject): Boolean {
        /**
         * The level is compared case-insensitively, so " error " counts. A missing errorLevel
         * becomes empty and does not count.
         */
        val level = error.get("errorLevel")?.asString?.trim()?.uppercase(Locale.US).orEmpty()
        return level == "FATAL" || level == "ERROR"
    }

    fun hasRcsProtocolErrorFault(errorsArr: JsonArray?): Boolean {
        if (errorsArr == null || errorsArr.size() == 0) return false
        for (i in 0 until errorsArr.size()) {
            val o = errorsArr.get(i)?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            if (errorCountsAsRcsFault(o)) return true
        }
        return false
    }
}
