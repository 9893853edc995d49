/*
 * Binds ShelfTransferPlanner.onBeforeResetRobotState to the planner given as receiver, so it can
 * serve as a BeforeResetRobotStateWhenSceneChangedEvent handler that forwards each event to that
 * planner.
 */
package com.galsatec.agvserver.server.shelftransfer

import com.galsatec.agvserver.server.event.BeforeResetRobotStateWhenSceneChangedEvent
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnBeforeResetRobotStateRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, ShelfTransferPlanner::class.java, "onBeforeResetRobotState", "onBeforeResetRobotState(Lcom/galsatec/agvserver/server/event/BeforeResetRobotStateWhenSceneChangedEvent;)V", 0),
    (BeforeResetRobotStateWhenSceneChangedEvent) -> Any? {
    /**
     * The receiver is cast on every call, so a receiver that is null or not a ShelfTransferPlanner
     * fails here.
     */
    override fun invoke(event: BeforeResetRobotStateWhenSceneChangedEvent) {
        (this.receiver as ShelfTransferPlanner).onBeforeResetRobotState(event)
    }
}
