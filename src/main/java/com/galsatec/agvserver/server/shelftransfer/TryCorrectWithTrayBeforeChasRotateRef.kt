/*
 * Binds ShelfTransferPlanner.tryCorrectWithTrayBeforeChasRotate to one planner instance, giving a
 * function value that takes a BeforeChasRotateEvent and passes it to that planner.
 */
package com.galsatec.agvserver.server.shelftransfer

import com.galsatec.agvserver.server.event.BeforeChasRotateEvent
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TryCorrectWithTrayBeforeChasRotateRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ShelfTransferPlanner::class.java, "tryCorrectWithTrayBeforeChasRotate", "tryCorrectWithTrayBeforeChasRotate(Lcom/galsatec/agvserver/server/event/BeforeChasRotateEvent;)V", 0),
    (BeforeChasRotateEvent) -> Any? {
    /**
     * The event is passed on unchanged; the cast fails unless the receiver is a
     * ShelfTransferPlanner.
     */
    override fun invoke(event: BeforeChasRotateEvent) {
        (this.receiver as ShelfTransferPlanner).tryCorrectWithTrayBeforeChasRotate(event)
    }
}
