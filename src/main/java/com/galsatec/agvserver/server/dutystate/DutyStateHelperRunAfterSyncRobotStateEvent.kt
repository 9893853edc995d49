/*
 * Wraps a DutyStateHelper as a function of AfterSyncRobotStateEvent that hands each event
 * unchanged to handleAfterSyncRobotStateEvent.
 */
package com.galsatec.agvserver.server.dutystate

import com.galsatec.agvserver.server.rcs.event.AfterSyncRobotStateEvent

internal class DutyStateHelperRunAfterSyncRobotStateEvent(private val owner: DutyStateHelper) : (AfterSyncRobotStateEvent) -> Unit {
    override fun invoke(event: AfterSyncRobotStateEvent) {
        owner.handleAfterSyncRobotStateEvent(event)
    }
}
