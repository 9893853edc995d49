/*
 * Binds one SmartAgv2403 as a zero-argument callable; each invoke casts the receiver and runs its
 * beforeeventloop method.
 */
package com.galsatec.agvserver.server.rcs.service

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class BeforeEventLoopRef(receiver0: Any) : FunctionReferenceImpl(0, receiver0, SmartAgv2403::class.java,
    "beforeeventloop", "beforeeventloop()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as SmartAgv2403).beforeeventloop()
}
