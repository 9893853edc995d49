/*
 * Adapts a Rule74DualDepthCheckingService into a function on BeforeApplyRule41Event by forwarding
 * each call to onBeforeRule41, with the service held as the reference's receiver.
 */
package com.galsatec.agvserver.server.staticrules.rule74

import com.galsatec.agvserver.server.event.BeforeApplyRule41Event
import kotlin.jvm.internal.FunctionReferenceImpl

private class Rule74DualDepthCheckingServiceRun5(service: Any) : FunctionReferenceImpl(1, service, Rule74DualDepthCheckingService::class.java, "onBeforeRule41", "onBeforeRule41(Lcom/galsatec/agvserver/server/event/BeforeApplyRule41Event;)V", 0), (BeforeApplyRule41Event) -> Any? {
    override fun invoke(event: BeforeApplyRule41Event) = (this.receiver as Rule74DualDepthCheckingService).onBeforeRule41(event)
}
