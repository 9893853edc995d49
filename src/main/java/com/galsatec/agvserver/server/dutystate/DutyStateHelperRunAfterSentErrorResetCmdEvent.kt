/*
 * Wraps a DutyStateHelper as a function of AfterSentErrorResetCmdEvent that hands each event
 * unchanged to handleAfterSentErrorResetCmdEvent.
 */
package com.galsatec.agvserver.server.dutystate

import com.galsatec.agvserver.server.event.AfterSentErrorResetCmdEvent

internal class DutyStateHelperRunAfterSentErrorResetCmdEvent(private val owner: DutyStateHelper) : (AfterSentErrorResetCmdEvent) -> Unit {
    override fun invoke(event: AfterSentErrorResetCmdEvent) {
        owner.handleAfterSentErrorResetCmdEvent(event)
    }
}
