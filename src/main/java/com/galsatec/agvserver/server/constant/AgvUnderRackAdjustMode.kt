/*
 * Under-rack adjustment modes, each pairing an integer code with a display label; codeList gives
 * the codes in declaration order.
 */
package com.galsatec.agvserver.server.constant

enum class AgvUnderRackAdjustMode(val code: Int, val label: String) {
    no_limit(0, "不限制"),
    body_micro_tray_fixed(1, "车身可以微动，托盘不能动"),
    body_fixed_tray_fixed(2, "车身不能动，托盘不能动"),
    body_rotate_tray_fixed(3, "车身可以旋转，托盘不能动"),
    body_fixed_tray_rotate(4, "车身不能动，托盘可以动"),
    body_micro_tray_rotate(5, "车身可以微动，托盘可以动");

    companion object {
        /**
         * An unknown code such as 7 falls back to no_limit.
         */
        fun ofcode(code: Int) = entries.find { it.code == code } ?: no_limit
        fun codeList() = entries.map { it.code }
    }
}
