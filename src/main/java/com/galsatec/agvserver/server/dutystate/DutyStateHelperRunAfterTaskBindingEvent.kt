/*
 * Wraps a DutyStateHelper as a function of AfterTaskBindingEvent, passing each event unchanged to
 * handleAfterTaskBindingEvent.
 */
package com.galsatec.agvserver.server.dutystate

import com.galsatec.agvserver.server.rcs.event.AfterTaskBindingEvent

internal class DutyStateHelperRunAfterTaskBindingEvent(private val owner: DutyStateHelper) : (AfterTaskBindingEvent) -> Unit {
    override fun invoke(event: AfterTaskBindingEvent) {
        owner.handleAfterTaskBindingEvent(event)
    }
}
