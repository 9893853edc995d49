/*
 * Adapts a Rule98ScanERPCodeService into an IOSwapBeforeSelectTargetEvent function whose invoke
 * forwards each event unchanged to onSelectTarget.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeSelectTargetEvent

private class SelectTargetHandler(private val receiver: Rule98ScanERPCodeService)
    : (IOSwapBeforeSelectTargetEvent) -> Unit {
    override fun invoke(event: IOSwapBeforeSelectTargetEvent) {
        receiver.onSelectTarget(event)
    }
}
