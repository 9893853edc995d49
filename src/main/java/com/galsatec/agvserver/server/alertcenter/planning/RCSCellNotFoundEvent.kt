/*
 * Maps a missing-cell report to an RCSCellNotFoundError alert carrying cellname; robotid is not
 * passed on.
 */
package com.galsatec.agvserver.server.alertcenter.planning

data class RCSCellNotFoundEvent(val robotid: Long, val cellname: String) {
    fun toError(): ErrorEntryState =
        ErrorEntryState(PlanningErrors.RCSCellNotFoundError, cellname)
}
