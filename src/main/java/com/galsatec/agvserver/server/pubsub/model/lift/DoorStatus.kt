/*
 * Maps door state text, or an open flag, to one of three states, with UNKNOWN as the fallback.
 */
package com.galsatec.agvserver.server.pubsub.model.lift

/** 门状态值 */
enum class DoorStatus {
    UNKNOWN,
    OPENED,
    CLOSED,
    ;

    companion object {
        fun of(value: String?): DoorStatus {
            // Trims and lowercases first, so " Opened " gives OPENED; null or any other text gives
            // UNKNOWN.
            return when (value?.trim()?.lowercase()) {
                "opened" -> OPENED
                "closed" -> CLOSED
                else -> UNKNOWN
            }
        }

        fun of(opened: Boolean): DoorStatus {
            return if (opened) OPENED else CLOSED
        }
    }
}
