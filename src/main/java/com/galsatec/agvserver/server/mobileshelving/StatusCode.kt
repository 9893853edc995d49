/*
 * Lists shelf open and close states, and of turns reply text into one.
 */
package com.galsatec.agvserver.server.mobileshelving

enum class StatusCode {
    unknown,
    opening,
    opened,
    closing,
    closed;

    companion object {
        fun of(code: String?): StatusCode {
            if (code == null || code.isBlank()) return unknown

            // Matches names regardless of case, so "OPENED" gives opened and unrecognized text
            // gives unknown.
            return StatusCode.values().firstOrNull { it.name.equals(code, true) } ?: unknown
        }
    }
}
