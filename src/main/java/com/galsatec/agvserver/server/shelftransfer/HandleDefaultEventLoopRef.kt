/*
 * Binds ShelfTransferPlanner.handleDefaultEventLoop to one planner instance as a one-argument
 * function value, so it can be passed where a DefaultEventLoop handler is expected.
 */
package com.galsatec.agvserver.server.shelftransfer

import com.galsatec.agvserver.server.rcs.event.DefaultEventLoop
import kotlin.jvm.internal.FunctionReferenceImpl

internal class HandleDefaultEventLoopRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ShelfTransferPlanner::class.java, "handleDefaultEventLoop", "handleDefaultEventLoop(Lcom/galsatec/agvserver/server/rcs/event/DefaultEventLoop;)V", 0),
    (DefaultEventLoop) -> Any? {
    /**
     * Casting the stored receiver fails unless it is a ShelfTransferPlanner.
     */
    override fun invoke(event: DefaultEventLoop) {
        (this.receiver as ShelfTransferPlanner).handleDefaultEventLoop(event)
    }
}
