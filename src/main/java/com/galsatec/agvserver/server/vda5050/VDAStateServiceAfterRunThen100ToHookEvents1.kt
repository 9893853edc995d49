/*
 * Wraps VDAStateService.onRcsCmdPrimeGoodsNoFromLiftTakeup as a receiver-bound one-argument
 * function taking an RcsCmdMsg.
 */
package com.galsatec.agvserver.server.vda5050

import com.galsatec.agvserver.server.model.RcsCmdMsg
import kotlin.jvm.internal.FunctionReferenceImpl

/** kotlin 函数引用的辅助类 */
internal class VDAStateServiceAfterRunThen100ToHookEvents1(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        VDAStateService::class.java,
        "onRcsCmdPrimeGoodsNoFromLiftTakeup",
        "onRcsCmdPrimeGoodsNoFromLiftTakeup(Lcom/galsatec/agvserver/server/model/RcsCmdMsg;)V",
        0
    ), Function1<RcsCmdMsg, Any?> {

    override fun invoke(p0: RcsCmdMsg): Any? {
        // The receiver is cast on every call, so a receiver that is not a VDAStateService fails
        // here, not when the wrapper is built.
        return (receiver as VDAStateService).onRcsCmdPrimeGoodsNoFromLiftTakeup(p0)
    }
}
