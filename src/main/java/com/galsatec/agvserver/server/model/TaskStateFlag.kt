/*
 * Pairs each two-letter state code with the matching TaskStatus integer, so a string flag can be
 * turned into a status value.
 */
package com.galsatec.agvserver.server.model

enum class TaskStateFlag(val code: String, val value: Int) {
    none("na", TaskStatus.waiting.code),
    doing("do", TaskStatus.processing.code),
    error("er", TaskStatus.failed.code),
    done("ok", TaskStatus.done.code);

    companion object {
        /**
         * Returns null when the code is null or matches no entry.
         */
        fun ofString(code: String?): TaskStateFlag? {
            return values().firstOrNull { x -> x.code == code }
        }
    }
}
