/*
 * Turns a Rule74DualDepthCheckingService into a callable on IOSwapBeforePuttingEvent that
 * delegates to onBeforePutting. It passes arity 1, the bound receiver, the owner class, the method
 * name and its signature upward.
 */
package com.galsatec.agvserver.server.staticrules.rule74

import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforePuttingEvent
import kotlin.jvm.internal.FunctionReferenceImpl

private class Rule74DualDepthCheckingServiceRun3(service: Any) : FunctionReferenceImpl(1, service, Rule74DualDepthCheckingService::class.java, "onBeforePutting", "onBeforePutting(Lcom/galsatec/agvserver/server/ioswap/event/IOSwapBeforePuttingEvent;)V", 0), (IOSwapBeforePuttingEvent) -> Any? {
    override fun invoke(event: IOSwapBeforePuttingEvent) = (this.receiver as Rule74DualDepthCheckingService).onBeforePutting(event)
}
