/*
 * Wraps a Rule98ScanERPCodeService as a function value that hands every AfterTakingBoxEvent
 * unchanged to its onAfterTakingBoxEvent.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

import com.galsatec.agvserver.server.event.AfterTakingBoxEvent

private class AfterTakingBoxHandler(private val receiver: Rule98ScanERPCodeService)
    : (AfterTakingBoxEvent) -> Unit {
    override fun invoke(event: AfterTakingBoxEvent) {
        receiver.onAfterTakingBoxEvent(event)
    }
}
