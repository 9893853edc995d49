/*
 * Binds ShelfTransferPlanner.tryResetBoardOnTransferEnd to the planner given as receiver, so it
 * can serve as a BeforeTransferEndEvent handler that forwards each event.
 */
package com.galsatec.agvserver.server.shelftransfer

import com.galsatec.agvserver.server.event.BeforeTransferEndEvent
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TryResetBoardOnTransferEndRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ShelfTransferPlanner::class.java, "tryResetBoardOnTransferEnd", "tryResetBoardOnTransferEnd(Lcom/galsatec/agvserver/server/event/BeforeTransferEndEvent;)V", 0),
    (BeforeTransferEndEvent) -> Any? {
    /**
     * The receiver cast fails unless the receiver is a ShelfTransferPlanner.
     */
    override fun invoke(event: BeforeTransferEndEvent) {
        (this.receiver as ShelfTransferPlanner).tryResetBoardOnTransferEnd(event)
    }
}
