/*
 * Binds a service instance as a function taking IOSwapBeforePickingEvent and forwards each call to
 * onBeforePicking. The receiver is cast back to Rule74DualDepthCheckingService when invoked, so
 * another receiver type throws.
 */
package com.galsatec.agvserver.server.staticrules.rule74

import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforePickingEvent
import kotlin.jvm.internal.FunctionReferenceImpl

private class Rule74DualDepthCheckingServiceRun2(service: Any) : FunctionReferenceImpl(1, service, Rule74DualDepthCheckingService::class.java, "onBeforePicking", "onBeforePicking(Lcom/galsatec/agvserver/server/ioswap/event/IOSwapBeforePickingEvent;)V", 0), (IOSwapBeforePickingEvent) -> Any? {
    override fun invoke(event: IOSwapBeforePickingEvent) = (this.receiver as Rule74DualDepthCheckingService).onBeforePicking(event)
}
