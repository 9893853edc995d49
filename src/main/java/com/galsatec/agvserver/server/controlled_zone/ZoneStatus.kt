/*
 * Enumerates zone states and parses remote status text into them.
 */
package com.galsatec.agvserver.server.controlled_zone

enum class ZoneStatus {
    unknown,
    pending,
    granted,
    denied;

    companion object {
        // 允许远端传 "opened"/"closed" 等字符串
        fun of(code: String?): ZoneStatus {
            // Null, empty or whitespace-only codes yield unknown.
            if (code.isNullOrBlank()) return unknown
            // 优先按名称精确匹配（忽略大小写）
            values().firstOrNull { it.name.equals(code, ignoreCase = true) }?.let { return it }

            // Synonyms are checked only after no enum name matches, so "Opened" becomes granted
            // here, while unrecognized text such as "maybe" becomes unknown.
            return when (code.lowercase()) {
                "opened", "allowed", "ok", "open", "safe", "true", "allow" -> granted
                "closed", "denied", "reject", "rejected", "blocked", "block" -> denied
                else -> unknown
            }
        }
    }
}
