/*
 * Turns a Rule98ScanERPCodeService into a BeforeMovingToWorkingTargetEvent callback: each invoke
 * forwards the event as is to onBeforeMoving and returns Unit.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

import com.galsatec.agvserver.server.agvcell.BeforeMovingToWorkingTargetEvent

private class BeforeMovingHandler(private val receiver: Rule98ScanERPCodeService)
    : (BeforeMovingToWorkingTargetEvent) -> Unit {
    override fun invoke(event: BeforeMovingToWorkingTargetEvent) {
        receiver.onBeforeMoving(event)
    }
}
