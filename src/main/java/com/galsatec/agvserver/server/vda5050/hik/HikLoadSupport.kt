/*
 * Decides from a robot state's stacking text, falling back to its stack list, whether the vehicle
 * carries cargo; a null state or blank text means no cargo.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.domain.RobotState

object HikLoadSupport {
    /**
     * 以 `stackingState` 判断车上是否有货；为空时视为无货。
     *
     * - `loads:id=`：已载货
     * - `loadPositions:` 后还有内容：视为有货
     * - 其余情况看 `stacklist()` 中是否有非空项
     */
    fun hasCargoOnVehicle(state: RobotState?): Boolean {
        if (state == null) return false
        val stack = state.stackingState?.trim().orEmpty()
        if (stack.isEmpty()) return false
        if (stack.startsWith("loads:id=")) return true
        // A bare prefix with nothing after it falls through to the stack list check.
        if (stack.startsWith("loadPositions:") && stack.length > "loadPositions:".length) return true
        return state.stacklist().any { it.isNotBlank() }
    }
}
