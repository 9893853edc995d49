/*
 * Wraps VDACommandService.onBeforeRobotCommandAssignTaskNo as a one-argument function bound to a
 * given receiver, so the method can be passed wherever a Function1 taking a
 * BeforeRobotCommandEvent is expected.
 */
package com.galsatec.agvserver.server.vda5050

import com.galsatec.agvserver.server.event.BeforeRobotCommandEvent
import kotlin.jvm.internal.FunctionReferenceImpl

/** kotlin 函数引用的辅助类 */
internal class VDACommandServiceAfterRunThen100ToHookEvents1(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        VDACommandService::class.java,
        "onBeforeRobotCommandAssignTaskNo",
        "onBeforeRobotCommandAssignTaskNo(Lcom/galsatec/agvserver/server/event/BeforeRobotCommandEvent;)V",
        0
    ), Function1<BeforeRobotCommandEvent, Any?> {

    override fun invoke(p0: BeforeRobotCommandEvent): Any? {
        // The receiver must be a VDACommandService or this cast throws on each call; the result is
        // whatever the bound method returns.
        return (receiver as VDACommandService).onBeforeRobotCommandAssignTaskNo(p0)
    }
}
