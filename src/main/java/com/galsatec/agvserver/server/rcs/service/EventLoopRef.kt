/*
 * Binds one SmartAgv2403 as a one-argument callable that hands each PlanningContext it receives to
 * the agv's doeventloop.
 */
package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.rcs.service.planning.PlanningContext
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

 internal class EventLoopRef(receiver0: Any) : FunctionReferenceImpl(1, receiver0, SmartAgv2403::class.java,
        "doeventloop", "doeventloop(Lcom/galsatec/agvserver/server/rcs/service/planning/PlanningContext;)V", 0), Function1<PlanningContext, Any?> {
        /**
         * The context passes through unchanged; arity 1 in the base constructor matches this
         * single parameter.
         */
        override fun invoke(p1: PlanningContext) = (receiver as SmartAgv2403).doeventloop(p1)
    }
