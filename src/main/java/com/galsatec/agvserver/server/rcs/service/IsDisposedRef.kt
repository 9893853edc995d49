/*
 * Binds one SmartAgv2403 as a zero-argument callable reporting its current isDisposed() result on
 * each invoke.
 */
package com.galsatec.agvserver.server.rcs.service

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class IsDisposedRef(receiver0: Any) : FunctionReferenceImpl(0, receiver0, SmartAgv2403::class.java,
    "isDisposed", "isDisposed()Z", 0), Function0<Any?> {
    override fun invoke(): Boolean = (receiver as SmartAgv2403).isDisposed()
}
