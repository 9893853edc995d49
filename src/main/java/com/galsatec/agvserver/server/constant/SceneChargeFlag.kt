/*
 * Charge attribute of a point or area, with a code and a label.
 */
package com.galsatec.agvserver.server.constant

//点位，换电区属性
enum class SceneChargeFlag(val code: String, val label: String) {
    none("nn", "无"),
    batteryreplacing("cb", "换电"),
    charge("ch", "充电");

    companion object {
        /**
         * Codes match ignoring case; a null or unknown code gives none.
         */
        fun ofcode(code: String?) = entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: none
    }
}
