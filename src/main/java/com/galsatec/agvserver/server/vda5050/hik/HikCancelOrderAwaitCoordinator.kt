/*
 * Tracks at most one outstanding `cancelOrder` per robot id and queues instant-action callbacks
 * behind it. awaitCancelOrderFinished creates or replaces the entry. chainOnReady either runs its
 * callback at once or appends it to the entry's chain. onVdaStateJson checks each state message
 * for the settled action; it then removes the entry, notifies HikCancelCommandHandler and runs the
 * chain. Entries are removed only on that settled path, never by timeout.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.Helpers
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

/**
 * 发出 `cancelOrder` 后等车上行 `FINISHED`，再执行挂起的即时动作。
 */
internal object HikCancelOrderAwaitCoordinator {

    /**
     * reason and onInstantChain are rewritten by chainOnReady inside compute, and
     * lastOverdueWarnMs by onVdaStateJson.
     */
    private class Pending(
        val actionTag: String,
        val cancelTaskNo: Long,
        var reason: String,
        val startedMs: Long,
        var onInstantChain: () -> Unit = {},
        @Volatile var lastOverdueWarnMs: Long = 0L
        )

    private val pending = ConcurrentHashMap<Long, Pending>()

    fun isAwaiting(robotId: Long): Boolean =
        pending.containsKey(robotId)

    /** 已等待 cancelOrder 时，在完成回调后追加即时动作；未在等待则立即执行。 */
    fun chainOnReady(robotId: Long, reason: String, onReady: () -> Unit) {
        // compute runs the lambda synchronously, so runNow is already set when it is read below.
        var runNow = false
        // Read and replace run atomically for the key, so concurrent callers and the completing
        // state thread cannot drop a callback.
        pending.compute(robotId) { _, pend ->
            if (pend == null) {
                runNow = true
            } else {
                val prev = pend.onInstantChain
                pend.reason = reason
                // Callbacks run in chaining order: chaining A and then B yields a chain that calls
                // A and then B.
                pend.onInstantChain = {
                    prev()
                    onReady()
                }
            }
            // If no cancel is pending, the lambda returns null, so no entry is created. Otherwise
            // it returns the same object and keeps the mapping.
            pend
        }
        if (runNow) {
            // The callback runs outside compute, so it does not execute while the map entry is
            // locked.
            onReady()
            return
        }
        VDACommandService.log(
            robotId,
            "HikCancelAwait",
            "已在等待 cancelOrder 完成，instant 挂起 $reason"
        )
    }

    fun awaitCancelOrderFinished(
        robotId: Long,
        actionTag: String,
        reason: String,
        cancelTaskNo: Long = 0L
    ) {
        // Non-HIK robots never get an entry, so later chainOnReady calls for them run immediately.
        if (!Vda5050Env.isHikVendorRobot(robotId)) return
        // A new cancel replaces any existing entry for the robot and takes over its chained
        // actions.
        pending.compute(robotId) { _, old ->
            Pending(
                actionTag = actionTag,
                cancelTaskNo = cancelTaskNo,
                reason = reason,
                startedMs = Helpers.now(),
                onInstantChain = old?.onInstantChain ?: {}
            )
        }
        VDACommandService.log(
            robotId,
            "HikCancelAwait",
            "cancelOrder 已下发 action=$actionTag，等待上行 FINISHED $reason"
        )
    }

    fun onVdaStateJson(robotId: Long, json: JsonObject) {
        if (!Vda5050Env.isHikVendorRobot(robotId)) return
        // Without an entry, state messages are ignored entirely.
        val pend = pending[robotId] ?: return
        if (HikActionCompletion.isSettledInState(json, pend.actionTag, "cancelOrder")) {
            // remove(key, value) succeeds only if the entry is still this Pending. If a newer
            // cancel replaced it, nothing runs and the newer entry waits for its own action.
            if (!pending.remove(robotId, pend)) return
            HikInstantAwaitTiming.logCompleted(
                robotId,
                "HikCancelAwait",
                pend.startedMs,
                "cancelOrder 上行 FINISHED → ${pend.reason}"
            )
            // The handler runs first and releases any stale uplink, then the chained instant
            // actions run.
            HikCancelCommandHandler.afterCancelOrderFinished(
                robotId,
                pend.cancelTaskNo,
                pend.reason
            )
            pend.onInstantChain()
            return
        }

        val state = HikActionCompletion.findActionState(json, pend.actionTag, "cancelOrder")
        // "无" stands in when the action or its status is absent from the message.
        val st = state?.get("actionStatus")?.asString ?: "无"
        // The returned value becomes the last-warn time passed to the next state message's check.
        pend.lastOverdueWarnMs = HikInstantAwaitTiming.maybeLogOverdue(
            robotId,
            "HikCancelAwait",
            pend.startedMs,
            pend.lastOverdueWarnMs,
            "action=${pend.actionTag} status=$st"
        )
    }
}
