/*
 * Point and area model types, each with a hyphenated code and a display label.
 */
package com.galsatec.agvserver.server.constant

enum class PointModelCode(
    val code: String,
    val label: String,
) {

    unknown(code = "unknown", label = "未知工作区"),
    point(code = "point", label = "点"),
    chargingarea(code = "charging-area", label = "充电区"),
    parkingarea(code = "parking-area", label = "停车区"),
    shelfarea(code = "shelf-area", label = "移动货架区"),
    pickingarea(code = "picking-area", label = "料箱拣选区"),
    replacingarea(code = "replacing-area", label = "换电区");

    companion object {
        /**
         * Codes match ignoring case, so "Charging-Area" gives chargingarea; a null or unknown code
         * falls back to unknown.
         */
        fun ofcode(code: String?) = entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: unknown

        /**
         * Labels must match exactly, with case counted, and also fall back to unknown.
         */
        fun oflabel(label: String?) = entries.firstOrNull { it.label == label } ?: unknown
    }
}
