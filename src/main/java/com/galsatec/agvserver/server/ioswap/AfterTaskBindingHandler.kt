/*
 * Wraps the executor as an (AfterTaskBindingEvent) -> Unit callback; each invoke passes the event
 * on unchanged.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.rcs.event.AfterTaskBindingEvent

private class AfterTaskBindingHandler(private val executor: IOSwapOrderExecutor) : (AfterTaskBindingEvent) -> Unit {
    override fun invoke(event: AfterTaskBindingEvent) {
        executor.handleAfterTaskBindingEvent(event)
    }
}
