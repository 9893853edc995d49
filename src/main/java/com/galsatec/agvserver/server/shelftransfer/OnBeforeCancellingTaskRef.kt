/*
 * Binds ShelfTransferPlanner.onBeforeCancellingTask to the planner given as receiver, yielding a
 * function value that can be registered for BeforeCancellingTaskWhenSceneChangedEvent and calls
 * that planner with each event.
 */
package com.galsatec.agvserver.server.shelftransfer

import com.galsatec.agvserver.server.event.BeforeCancellingTaskWhenSceneChangedEvent
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnBeforeCancellingTaskRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ShelfTransferPlanner::class.java, "onBeforeCancellingTask", "onBeforeCancellingTask(Lcom/galsatec/agvserver/server/event/BeforeCancellingTaskWhenSceneChangedEvent;)V", 0),
    (BeforeCancellingTaskWhenSceneChangedEvent) -> Any? {
    /**
     * The event is passed through unchanged; a receiver of any other type makes the cast fail
     * here.
     */
    override fun invoke(event: BeforeCancellingTaskWhenSceneChangedEvent) {
        (this.receiver as ShelfTransferPlanner).onBeforeCancellingTask(event)
    }
}
