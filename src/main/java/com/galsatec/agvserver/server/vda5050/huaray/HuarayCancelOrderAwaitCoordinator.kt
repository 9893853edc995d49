/*
 * Keeps at most one cancelOrder wait per robot id in a concurrent map, and releases queued instant
 * callbacks once uplink state shows that cancel settled. awaitCancelOrderFinished creates or
 * replaces the entry. chainOnReady runs a callback at once when no entry exists, or appends it to
 * the entry's chain. onVdaStateJson handles each state message: on settlement it removes the
 * entry, notifies HuarayCancelCommandHandler, then runs the chain; otherwise it may log an overdue
 * warning.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.common.Helpers
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

/**
 * **cancelOrder 发出后等上行 FINISHED**，再执行挂起的 instant 链。
 */
object HuarayCancelOrderAwaitCoordinator {
    /**
     * reason and onInstantChain are rewritten by later chainOnReady calls, while lastOverdueWarnMs
     * is updated on every unsettled state message.
     */
    private class Pending(
        val actionTag: String,
        val cancelTaskNo: Long,
        var reason: String,
        val startedMs: Long,
        var onInstantChain: () -> Unit = {},
        @Volatile var lastOverdueWarnMs: Long = 0L,
    )

    private val pending = ConcurrentHashMap<Long, Pending>()

    fun isAwaiting(robotId: Long): Boolean = pending.containsKey(robotId)

    /** 在等 FINISHED 时排队 instant（合并已有 onInstantChain）。 */
    fun chainOnReady(robotId: Long, reason: String, onReady: () -> Unit) {
        // onReady runs after compute returns, so the callback can itself use this map without
        // executing inside the remapping function.
        var runNow = false
        // Read and replace run atomically for the key, so concurrent callers and the completing
        // state thread cannot drop a callback.
        pending.compute(robotId) { _, p ->
            if (p == null) {
                runNow = true
            } else {
                val prev = p.onInstantChain
                p.reason = reason
                p.onInstantChain = {
                    prev()
                    onReady()
                }
            }
            // Returning null for an absent key leaves the map unchanged, and returning p keeps the
            // updated entry.
            p
        }
        if (runNow) {
            onReady()
            return
        }
        VDACommandService.log(robotId, "HuarayCancelAwait", "已在等待 cancelOrder 完成，instant 挂起 $reason")
    }

    /** 登记等待 cancelOrder 完成；**收到上行 FINISHED 后再放行**。 */
    fun awaitCancelOrderFinished(
        robotId: Long,
        actionTag: String,
        reason: String,
        taskNo: Long = 0L,
    ) {
        // Non-HUARAY robots never get an entry, so chainOnReady runs their callbacks immediately.
        if (!Vda5050Env.isHuarayVendorRobot(robotId)) {
            return
        }
        // A new cancel for the same robot replaces the earlier entry and takes over its queued
        // instant chain.
        pending.compute(robotId) { _, old ->
            Pending(
                actionTag = actionTag,
                cancelTaskNo = taskNo,
                reason = reason,
                startedMs = Helpers.now(),
                onInstantChain = old?.onInstantChain ?: {},
            )
        }
        VDACommandService.log(
            robotId,
            "HuarayCancelAwait",
            "cancelOrder 已下发 action=$actionTag，等待上行 FINISHED $reason",
        )
    }

    fun onVdaStateJson(robotId: Long, json: JsonObject) {
        if (!Vda5050Env.isHuarayVendorRobot(robotId)) {
            return
        }
        val p = pending[robotId] ?: return
        if (HuarayActionCompletion.isSettledInState(json, p.actionTag, "cancelOrder")) {
            // remove(key, p) succeeds only if this exact entry is still present; if a newer cancel
            // replaced it or another thread already removed it, this message does nothing, so each
            // chain runs at most once.
            if (!pending.remove(robotId, p)) return
            HuarayInstantAwaitTiming.logCompleted(
                robotId,
                "HuarayCancelAwait",
                p.startedMs,
                "cancelOrder 上行 FINISHED → ${p.reason}",
            )
            // The handler's stale-uplink callback runs before the queued instant chain.
            HuarayCancelCommandHandler.afterCancelOrderFinished(robotId, p.cancelTaskNo, p.reason)
            p.onInstantChain()
            return
        }
        val st = HuarayActionCompletion.findActionState(json, p.actionTag, "cancelOrder")
            ?.get("actionStatus")?.asString ?: "无"
        // The returned time is stored as the last warning time and passed back in on the next
        // message.
        p.lastOverdueWarnMs = HuarayInstantAwaitTiming.maybeLogOverdue(
            robotId,
            "HuarayCancelAwait",
            p.startedMs,
            p.lastOverdueWarnMs,
            "action=${p.actionTag} status=$st",
        )
    }
}
