/*
 * Binds one SmartAgv2403 as a zero-argument callable that returns its taskid() Long on each
 * invoke.
 */
package com.galsatec.agvserver.server.rcs.service

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TaskIdRef(receiver0: Any) : FunctionReferenceImpl(0, receiver0, SmartAgv2403::class.java,
    "taskid", "taskid()J", 0), Function0<Any?> {
    override fun invoke(): Long = (receiver as SmartAgv2403).taskid()
}
