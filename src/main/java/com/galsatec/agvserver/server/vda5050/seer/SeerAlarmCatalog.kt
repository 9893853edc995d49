/*
 * Maps numeric alarm codes to names taken from a bundled JSON resource, which is loaded once on
 * the first lookup.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets

object SeerAlarmCatalog {
    /**
     * Kotlin's lazy is synchronized by default. If the resource is missing, the map is empty and
     * every lookup returns null.
     */
    private val byCode: Map<Int, String> by lazy { load() }

    fun meaningOrNull(code: Int): String? = byCode[code]

    private fun load(): Map<Int, String> {
        val stream = javaClass.getResourceAsStream("/vda5050/seer-alarm-codes.json") ?: return emptyMap()
        return stream.reader(StandardCharsets.UTF_8).use { reader ->
            val obj = JsonParser.parseReader(reader).asJsonObject
            buildMap(obj.size()) {
                for ((key, value) in obj.entrySet()) {
                    // Keys that are not integers and names that are blank are skipped.
                    val code = key.toIntOrNull() ?: continue
                    val name = value.asString.trim()
                    if (name.isNotEmpty()) put(code, name)
                }
            }
        }
    }
}
