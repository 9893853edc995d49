/*
 * Carries a robot's position-locking state and renders its x,y point, three decimals each, as the
 * detail text of a planning error entry.
 */
package com.galsatec.agvserver.server.alertcenter.planning

import com.galsatec.common.strings.DoubleExtension

data class AGVPositionLockingStateEvent(
    val robotid: Long,
    val locking: Boolean,
    val x: Double,
    val y: Double,
) {
    fun pointstring(): String {
        return "(${DoubleExtension.format(x, 3)},${DoubleExtension.format(y, 3)})"
    }

    fun toError(): ErrorEntryState {
        val it = pointstring()
        return ErrorEntryState(PlanningErrors.AGVPositionLockingError, it, it)
    }
}
