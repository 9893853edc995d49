/*
 * Normal or side movement mode, each with an integer code and a label.
 */
package com.galsatec.agvserver.server.constant

enum class MoveMode(
    val code: Int,
    val label: String
) {

    normal(0, "常规"),
    side(1, "侧移");

    fun isNormal(): Boolean = this == normal
    fun isSide(): Boolean = this == side

    companion object {
        /**
         * Unknown codes fall back to normal, so 5 gives normal. of() treats a null flag the same
         * as false.
         */
        fun ofcode(code: Int) = entries.firstOrNull { it.code == code } ?: normal

        fun of(sideflag: Boolean?) = if (sideflag == true) side else normal
    }
}
