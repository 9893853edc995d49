/*
 * Lists lift actions, each with a text code and a time in seconds, and resolves incoming action
 * values either by that code or by a number from 1 to 4.
 */
package com.galsatec.agvserver.server.pubsub.model.lift

import java.util.concurrent.TimeUnit

/** 电梯动作 */
enum class LiftActions(
    val code: String,
    val tps: Long,
) {
    GOTO("goto", 3L),
    OPEN("open", 2L),
    STATUS("status", 1L),
    CLOSE("close", 2L),
    ;

    /**
     * Reads tps as seconds, so GOTO's 3 becomes 3,000,000,000 nanoseconds.
     */
    val tpsNanos: Long
        get() = TimeUnit.SECONDS.toNanos(tps)

    override fun toString(): String {
        return code
    }

    companion object {
        private val codemap = entries.associateBy { it.code }
        private val nummap =
            mapOf(
                "1" to GOTO,
                "2" to OPEN,
                "3" to STATUS,
                "4" to CLOSE,
            )

        /** 根据动作码换取对应的电梯动作 */
        fun of(code: String?): LiftActions? {
            if (code == null) {
                return null
            }
            val value = code.trim().lowercase()
            if (value.isEmpty()) {
                return null
            }
            // A text code wins; otherwise the number is tried, with "2.0" cut to "2" so it gives
            // OPEN, while "2.5" finds no entry and gives null.
            return codemap[value] ?: nummap[normalizeNumber(value) ?: value]
        }

        /**
         * Drops a fraction made only of zeros, or a bare trailing dot as in "3."; returns null
         * when there is no dot or any other fraction digit.
         */
        private fun normalizeNumber(value: String): String? {
            val dot = value.indexOf('.')
            if (dot < 0) {
                return null
            }
            val fraction = value.substring(dot + 1)
            if (fraction.isNotEmpty() && !fraction.all { it == '0' }) {
                return null
            }
            return value.substring(0, dot)
        }
    }
}
