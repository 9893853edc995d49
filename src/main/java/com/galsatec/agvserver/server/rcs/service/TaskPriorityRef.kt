/*
 * Binds one SmartAgv2403 as a zero-argument callable that returns the String from its
 * taskpriority() method on each invoke.
 */
package com.galsatec.agvserver.server.rcs.service

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TaskPriorityRef(receiver0: Any) : FunctionReferenceImpl(0, receiver0, SmartAgv2403::class.java,
    "taskpriority", "taskpriority()Ljava/lang/String;", 0), Function0<Any?> {
    override fun invoke(): String = (receiver as SmartAgv2403).taskpriority()
}
