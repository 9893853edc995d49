/*
 * Binds ShelfTransferPlanner.tryCorrectBoardBeforeTransferGoalChanged to the planner given as
 * receiver, producing a function value for BeforeTransferGoalChangedEvent that forwards each event
 * to that same planner.
 */
package com.galsatec.agvserver.server.shelftransfer

import com.galsatec.agvserver.server.event.BeforeTransferGoalChangedEvent
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TryCorrectBoardBeforeTransferGoalChangedRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ShelfTransferPlanner::class.java, "tryCorrectBoardBeforeTransferGoalChanged", "tryCorrectBoardBeforeTransferGoalChanged(Lcom/galsatec/agvserver/server/event/BeforeTransferGoalChangedEvent;)V", 0),
    (BeforeTransferGoalChangedEvent) -> Any? {
    /**
     * The receiver is cast on every call, so a null or foreign receiver fails here rather than at
     * construction.
     */
    override fun invoke(event: BeforeTransferGoalChangedEvent) {
        (this.receiver as ShelfTransferPlanner).tryCorrectBoardBeforeTransferGoalChanged(event)
    }
}
