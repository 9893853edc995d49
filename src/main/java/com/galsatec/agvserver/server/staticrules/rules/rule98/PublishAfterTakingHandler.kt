/*
 * Makes a Rule98ScanERPCodeService usable as a BeforePublishToWMSAfterTakingEvent function,
 * relaying each event as is to onPublishAfterTaking, with nothing returned.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

import com.galsatec.agvserver.server.event.BeforePublishToWMSAfterTakingEvent

private class PublishAfterTakingHandler(private val receiver: Rule98ScanERPCodeService)
    : (BeforePublishToWMSAfterTakingEvent) -> Unit {
    override fun invoke(event: BeforePublishToWMSAfterTakingEvent) {
        receiver.onPublishAfterTaking(event)
    }
}
