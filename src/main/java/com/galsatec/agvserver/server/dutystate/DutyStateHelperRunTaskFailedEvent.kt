/*
 * Wraps a DutyStateHelper as a function of TaskFailedEvent, passing each event unchanged to
 * handleTaskFailedEvent.
 */
package com.galsatec.agvserver.server.dutystate

import com.galsatec.agvserver.server.rcs.event.TaskFailedEvent

internal class DutyStateHelperRunTaskFailedEvent(private val owner: DutyStateHelper) : (TaskFailedEvent) -> Unit {
    override fun invoke(event: TaskFailedEvent) {
        owner.handleTaskFailedEvent(event)
    }
}
