/*
 * Wraps a DutyStateHelper as a function of AfterDutyFlagChangedEvent, passing each event unchanged
 * to onDutyFlagChanged.
 */
package com.galsatec.agvserver.server.dutystate

import com.galsatec.agvserver.server.event.AfterDutyFlagChangedEvent

internal class DutyStateHelperRunDutyFlagChangedEvent(private val owner: DutyStateHelper) : (AfterDutyFlagChangedEvent) -> Unit {
    override fun invoke(event: AfterDutyFlagChangedEvent) {
        owner.onDutyFlagChanged(event)
    }
}
