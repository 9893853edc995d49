/*
 * Binds one SmartAgv2403 as a zero-argument callable returning its priority() String; it targets
 * the same method as SchedulerPriorityRef.
 */
package com.galsatec.agvserver.server.rcs.service

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PathPriorityRef(receiver0: Any) : FunctionReferenceImpl(0, receiver0, SmartAgv2403::class.java,
    "priority", "priority()Ljava/lang/String;", 0), Function0<Any?> {
    override fun invoke(): String = (receiver as SmartAgv2403).priority()
}
