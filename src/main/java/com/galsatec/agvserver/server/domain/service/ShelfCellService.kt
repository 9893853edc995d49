/*
 * Stores per-cell enabled flags in Redis. A cell counts as enabled unless its stored value equals
 * "false", ignoring case, so a missing key or a null RedisService instance reads as enabled. With
 * a null instance, set stores nothing.
 */
package com.galsatec.agvserver.server.domain.service

import com.galsatec.agvserver.server.redis.RedisService

object ShelfCellService {
    const val INOUT_CELL_PREFIX = "INOUT"
    const val CELL_ENABLED = "true"
    const val CELL_DISABLED = "false"

    private fun keyOf(cellNo: String): String {
        // Cell numbers are lowercased, so "A-01" and "a-01" share the key "agv:cell-enabled:a-01".
        return "agv:cell-enabled:${cellNo.lowercase()}"
    }

    fun isDisabled(cellNo: String): Boolean {
        return !isEnabled(cellNo)
    }

    fun isEnabled(cellNo: String): Boolean {
        return get(cellNo)
    }

    fun isIOCell(cellNo: String): Boolean {
        // Case-insensitive, so "inout3" counts as an IO cell.
        return cellNo.startsWith(INOUT_CELL_PREFIX, ignoreCase = true)
    }

    fun set(cellNo: String, enabled:Boolean) {
        RedisService.instance()?.set(keyOf(cellNo), enabled.toString())
    }

    fun get(cellNo: String): Boolean {
        val status = RedisService.instance()?.get(keyOf(cellNo))

        return !CELL_DISABLED.equals(status, ignoreCase = true)
    }
}
