/*
 * Lets a Rule98ScanERPCodeService act as a plain IOSwapBeforeCalculateTargetEvent callback; invoke
 * passes each event unchanged to onBeforeCalculateTarget and returns nothing.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeCalculateTargetEvent

private class BeforeCalculateTargetHandler(private val receiver: Rule98ScanERPCodeService)
    : (IOSwapBeforeCalculateTargetEvent) -> Unit {
    override fun invoke(event: IOSwapBeforeCalculateTargetEvent) {
        receiver.onBeforeCalculateTarget(event)
    }
}
