/*
 * Defines the front and back lift doors by text code and finds a door from incoming text.
 */
package com.galsatec.agvserver.server.pubsub.model.lift

/** 门类型 */
enum class LiftDoors(val code: String) {
    FRONT("front"),
    BACK("back"),
    ;

    override fun toString(): String {
        return code
    }

    companion object {
        private val valuemap = values().associateBy { it.code }

        /** 根据门值换取对应的电梯门类型 */
        fun of(value: String?): LiftDoors? {
            if (value == null) {
                return null
            }
            // Trims and lowercases, so "Back " gives BACK; unmatched text gives null.
            return valuemap[value.trim().lowercase()]
        }
    }
}
