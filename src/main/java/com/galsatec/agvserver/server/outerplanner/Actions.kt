/*
 * Maps free-form action text onto a fixed set, ignoring case.
 */
package com.galsatec.agvserver.server.outerplanner

enum class Actions {
    NONE, MOVE, ROTATE, WAIT;
    companion object {
        fun of(value: String): Actions
        {
            // Any other text, including an empty string, yields NONE.
            return when(value.uppercase()) {
                "MOVE" -> MOVE
                "ROTATE" -> ROTATE
                "WAIT" -> WAIT
                else -> NONE
            }
        }
    }
}
