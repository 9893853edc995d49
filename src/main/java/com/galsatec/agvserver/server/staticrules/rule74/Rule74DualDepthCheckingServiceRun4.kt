/*
 * Exposes onAfterPutting of a bound Rule74DualDepthCheckingService as a function on
 * AfterPuttingBoxEvent. invoke casts the stored receiver and returns whatever that handler
 * returns.
 */
package com.galsatec.agvserver.server.staticrules.rule74

import com.galsatec.agvserver.server.event.AfterPuttingBoxEvent
import kotlin.jvm.internal.FunctionReferenceImpl

private class Rule74DualDepthCheckingServiceRun4(service: Any) : FunctionReferenceImpl(1, service, Rule74DualDepthCheckingService::class.java, "onAfterPutting", "onAfterPutting(Lcom/galsatec/agvserver/server/event/AfterPuttingBoxEvent;)V", 0), (AfterPuttingBoxEvent) -> Any? {
    override fun invoke(event: AfterPuttingBoxEvent) = (this.receiver as Rule74DualDepthCheckingService).onAfterPutting(event)
}
