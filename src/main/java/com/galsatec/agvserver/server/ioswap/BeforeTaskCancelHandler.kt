/*
 * Wraps the executor as a (BeforeTaskCancelEvent) -> Unit callback; each invoke passes the event
 * on unchanged.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.rcs.event.BeforeTaskCancelEvent

private class BeforeTaskCancelHandler(private val executor: IOSwapOrderExecutor) : (BeforeTaskCancelEvent) -> Unit {
    override fun invoke(event: BeforeTaskCancelEvent) {
        executor.handleBeforeTaskCancelEvent(event)
    }
}
