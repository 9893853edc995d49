/*
 * Wraps a DutyStateHelper as a function of AfterSentManualCmdEvent, passing each event unchanged
 * to handleAfterSentManualCmdEvent.
 */
package com.galsatec.agvserver.server.dutystate

import com.galsatec.agvserver.server.event.AfterSentManualCmdEvent

internal class DutyStateHelperRunAfterSentManualCmdEvent(private val owner: DutyStateHelper) : (AfterSentManualCmdEvent) -> Unit {
    override fun invoke(event: AfterSentManualCmdEvent) {
        owner.handleAfterSentManualCmdEvent(event)
    }
}
