/*
 * Lists the known statuses and turns text into one of them without regard to letter case.
 */
package com.galsatec.agvserver.server.outerplanner

enum class Statuses {
    UNKNOWN,
    IDLE,
    MOVING,
    ROTATING,
    WORKING,
    ERROR;

    companion object {
        fun of(value: String): Statuses {
            // Uppercasing makes "moving" map to MOVING; unrecognised text such as "stopped" falls
            // back to UNKNOWN instead of throwing.
            return when (value.uppercase()) {
                "WORKING" -> WORKING
                "MOVING" -> MOVING
                "IDLE" -> IDLE
                "ERROR" -> ERROR
                "UNKNOWN" -> UNKNOWN
                "ROTATING" -> ROTATING
                else -> UNKNOWN
            }
        }
    }
}
