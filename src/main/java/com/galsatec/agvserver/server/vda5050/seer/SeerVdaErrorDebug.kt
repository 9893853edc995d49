/*
 * Builds a one-line debugging summary of a VDA errors array. formatLines formats each object
 * element through formatOne and joins the results with " | ". formatOne combines the level, the
 * raw errorType and a description. For the description it prefers the SeerAlarmCatalog meaning of
 * a parsed code over the vehicle's errorDescription.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale

/** 联调用 **VDA `errors[]`** 摘要（`errorLevel` `errorType` + 说明短句或 `errorDescription`） */
object SeerVdaErrorDebug {

    fun formatLines(errorsArr: JsonArray?): String {
        // Returns "-" for a null array, an empty array, or an array with no object elements.
        if (errorsArr == null || errorsArr.size() == 0) return "-"
        val parts = ArrayList<String>(errorsArr.size())
        var i = 0
        while (i < errorsArr.size()) {
            val el = errorsArr.get(i)
            if (el != null && el.isJsonObject) {
                parts.add(formatOne(el.asJsonObject))
            }
            i++
        }
        return if (parts.isEmpty()) "-" else parts.joinToString(" | ")
    }

    private fun formatOne(e: JsonObject): String {
        // A missing or blank level is shown as "?".
        val level = e.get("errorLevel")?.asString?.trim()?.uppercase(Locale.US).orEmpty().ifEmpty { "?" }
        val typeRaw = e.get("errorType")?.let { et ->
            when {
                !et.isJsonPrimitive -> "?"
                et.asJsonPrimitive.isNumber -> et.asJsonPrimitive.asInt.toString()
                et.asJsonPrimitive.isString -> et.asJsonPrimitive.asString.trim().ifEmpty { "?" }
                else -> "?"
            }
        } ?: "?"
        val code = SeerUplinkFaultRules.parseErrorTypeInt(e)
        val vendorDesc = e.get("errorDescription")?.asString?.trim().orEmpty()
        val meaning = code?.let { SeerAlarmCatalog.meaningOrNull(it) }
        // Example: {"errorLevel":"warning","errorType":"53145"} with no catalog meaning and no
        // description gives "WARNING 53145". Empty pieces are filtered out, so no double spaces
        // appear.
        val descPiece = meaning?.takeIf { it.isNotEmpty() } ?: vendorDesc.ifEmpty { "" }
        val bits = listOf(level, typeRaw, descPiece).filter { it.isNotEmpty() }
        return bits.joinToString(" ")
    }
}
