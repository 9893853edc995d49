/*
 * Binds ShelfTransferPlanner.tryCorrectBoardBeforeChasMoving to one planner instance, giving a
 * function value that takes a BeforeChasMovingEvent and forwards it to that planner.
 */
package com.galsatec.agvserver.server.shelftransfer

import com.galsatec.agvserver.server.rcs.event.BeforeChasMovingEvent
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TryCorrectBoardBeforeChasMovingRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ShelfTransferPlanner::class.java, "tryCorrectBoardBeforeChasMoving", "tryCorrectBoardBeforeChasMoving(Lcom/galsatec/agvserver/server/rcs/event/BeforeChasMovingEvent;)V", 0),
    (BeforeChasMovingEvent) -> Any? {
    /**
     * The event is handed on as is; the cast fails unless the receiver is a ShelfTransferPlanner.
     */
    override fun invoke(event: BeforeChasMovingEvent) {
        (this.receiver as ShelfTransferPlanner).tryCorrectBoardBeforeChasMoving(event)
    }
}
