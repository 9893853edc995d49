/*
 * Wraps an AutoChargingExecutor as a one-argument function, so callers invoking it with a
 * TaskEndEvent reach its handletaskendevent.
 */
package com.galsatec.agvserver.server.autocharging

import com.galsatec.agvserver.server.rcs.event.TaskEndEvent
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AutoChargingExecutorRun3(p0:Any) : FunctionReferenceImpl(
    1,
    p0,
    AutoChargingExecutor::class.java,
    "handletaskendevent",
    "handletaskendevent(Lcom/galsatec/agvserver/server/rcs/event/TaskEndEvent;)V",
    0
),Function1<TaskEndEvent, Any?> {

    /**
     * The receiver must be an AutoChargingExecutor, otherwise this cast throws.
     */
    override fun invoke(p1: TaskEndEvent) {
        (this.receiver as AutoChargingExecutor).handletaskendevent(p1)
    }
}
