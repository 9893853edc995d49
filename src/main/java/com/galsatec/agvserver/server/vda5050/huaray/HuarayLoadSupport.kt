/*
 * Reports cargo on a robot from its stacking state text: a loads:id= prefix or a non-empty
 * loadPositions: suffix means cargo, otherwise any non-blank stacklist entry does; null or blank
 * means none.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.domain.RobotState

internal object HuarayLoadSupport {
    fun hasCargoOnVehicle(state: RobotState?): Boolean {
        if (state == null) return false
        val raw = state.stackingState?.trim().orEmpty()
        if (raw.isEmpty()) return false
        if (raw.startsWith("loads:id=")) return true
        if (raw.startsWith("loadPositions:") && raw.length > "loadPositions:".length) return true
        return state.stacklist().any { it.isNotBlank() }
    }
}
