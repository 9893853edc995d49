/*
 * Presents onBeforeAcceptBox of a bound Rule74DualDepthCheckingService as a one-argument function
 * on BeforeAcceptIOSwapBoxEvent. The constructor records the receiver, owner class, method name
 * and JVM signature for the reference.
 */
package com.galsatec.agvserver.server.staticrules.rule74

import com.galsatec.agvserver.server.event.BeforeAcceptIOSwapBoxEvent
import kotlin.jvm.internal.FunctionReferenceImpl

private class Rule74DualDepthCheckingServiceRun6(service: Any) : FunctionReferenceImpl(1, service, Rule74DualDepthCheckingService::class.java, "onBeforeAcceptBox", "onBeforeAcceptBox(Lcom/galsatec/agvserver/server/event/BeforeAcceptIOSwapBoxEvent;)V", 0), (BeforeAcceptIOSwapBoxEvent) -> Any? {
    override fun invoke(event: BeforeAcceptIOSwapBoxEvent) = (this.receiver as Rule74DualDepthCheckingService).onBeforeAcceptBox(event)
}
