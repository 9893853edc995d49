/*
 * Wraps a DutyStateHelper as a function of AfterSentRaiseAlarmCmdEvent that hands each event
 * unchanged to handleAfterSentRaiseAlarmCmdEvent.
 */
package com.galsatec.agvserver.server.dutystate

import com.galsatec.agvserver.server.event.AfterSentRaiseAlarmCmdEvent

internal class DutyStateHelperRunAfterSentRaiseAlarmCmdEvent(private val owner: DutyStateHelper) : (AfterSentRaiseAlarmCmdEvent) -> Unit {
    override fun invoke(event: AfterSentRaiseAlarmCmdEvent) {
        owner.handleAfterSentRaiseAlarmCmdEvent(event)
    }
}
