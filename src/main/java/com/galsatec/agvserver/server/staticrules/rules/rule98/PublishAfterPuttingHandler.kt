/*
 * Exposes a Rule98ScanERPCodeService as a BeforePublishToWMSAfterPuttingEvent listener; invoke
 * forwards every event untouched to onPublishAfterPutting and returns Unit.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

import com.galsatec.agvserver.server.event.BeforePublishToWMSAfterPuttingEvent

private class PublishAfterPuttingHandler(private val receiver: Rule98ScanERPCodeService)
    : (BeforePublishToWMSAfterPuttingEvent) -> Unit {
    override fun invoke(event: BeforePublishToWMSAfterPuttingEvent) {
        receiver.onPublishAfterPutting(event)
    }
}
