/*
 * Defines AGV tray cells 0 to 9, each with a layer and a code; both lookups return null when no
 * entry matches.
 */
package com.galsatec.agvserver.server.constant

/**
 * AGV托盘格口定义。
 */
enum class AgvInnerCells(val layer: Int, val code: String) {
    AGV_0(0, "AGV-0"),
    AGV_1(1, "AGV-1"),
    AGV_2(2, "AGV-2"),
    AGV_3(3, "AGV-3"),
    AGV_4(4, "AGV-4"),
    AGV_5(5, "AGV-5"),
    AGV_6(6, "AGV-6"),
    AGV_7(7, "AGV-7"),
    AGV_8(8, "AGV-8"),
    AGV_9(9, "AGV-9");

    companion object {
        fun of(layer: Int): AgvInnerCells? = AgvInnerCells.entries.firstOrNull { it.layer == layer }
        /**
         * Case is ignored, so "agv-3" finds AGV_3, and a null code finds no entry.
         */
        fun of(code: String?): AgvInnerCells? = AgvInnerCells.entries.firstOrNull { it.code.equals(code, ignoreCase = true) }
        fun matches(code: String?): Boolean = of(code) != null
    }
}
