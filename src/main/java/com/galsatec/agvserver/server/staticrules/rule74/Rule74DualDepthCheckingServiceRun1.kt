/*
 * Wraps a Rule74DualDepthCheckingService as a one-argument function on IOSwapBeforeTakingEvent
 * that forwards each call to onBeforeTaking; the superclass arguments record arity, receiver,
 * owner, name and JVM signature.
 */
package com.galsatec.agvserver.server.staticrules.rule74

import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeTakingEvent
import kotlin.jvm.internal.FunctionReferenceImpl

private class Rule74DualDepthCheckingServiceRun1(service: Any) : FunctionReferenceImpl(1, service, Rule74DualDepthCheckingService::class.java, "onBeforeTaking", "onBeforeTaking(Lcom/galsatec/agvserver/server/ioswap/event/IOSwapBeforeTakingEvent;)V", 0), (IOSwapBeforeTakingEvent) -> Any? {
    override fun invoke(event: IOSwapBeforeTakingEvent) = (this.receiver as Rule74DualDepthCheckingService).onBeforeTaking(event)
}
