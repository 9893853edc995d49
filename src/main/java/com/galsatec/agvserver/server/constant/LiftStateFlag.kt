/*
 * Lift states, each paired with a two-letter code string.
 */
package com.galsatec.agvserver.server.constant

enum class LiftStateFlag(
    val code: String
) {
    notavailable("na"),
    idle("id"),
    doing("do"),
    error("er"),
    batteryreplacing("cb"),
}
