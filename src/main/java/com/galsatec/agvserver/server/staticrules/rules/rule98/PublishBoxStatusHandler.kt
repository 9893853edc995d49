/*
 * Makes a Rule98ScanERPCodeService usable as a BeforePublishToWMSBoxStatusEvent function, relaying
 * each event as is to onPublishBoxStatus, with nothing returned.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

import com.galsatec.agvserver.server.event.BeforePublishToWMSBoxStatusEvent

private class PublishBoxStatusHandler(private val receiver: Rule98ScanERPCodeService)
    : (BeforePublishToWMSBoxStatusEvent) -> Unit {
    override fun invoke(event: BeforePublishToWMSBoxStatusEvent) {
        receiver.onPublishBoxStatus(event)
    }
}
