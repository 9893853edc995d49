package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.hik.HikInstantAwaitTiming
import com.galsatec.common.Helpers
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

/**
 * 下发 **Seer** `instantActions.cancelOrder` 后，等待上行 state 中该 `actionId` 的 cancelOrder 行 settled，
 * 或车端空闲且已无该行；收敛后依次执行挂起的动作链 [Pending.onChain]。
 */
object SeerCancelOrderAwaitCoordinator {

    /**
     * @param onChain 收敛后执行的挂起动作链。
     * @param lastOverdueWarnMs 上次「等待过久」告警时刻，节流用；由 [onVdaStateJson] 更新。
     */
    private class Pending(
        val actionTag: String,
        val cancelTaskNo: Long,
        var reason: String,
        val startedMs: Long,
        var onChain: () -> Unit = {},
        @Volatile var lastOverdueWarnMs: Long = 0L,
        @Volatile var finishing: Boolean = false,
    )

    /**
     * At most one await per robot; a new cancel replaces the old entry and takes over the old
     * Pending's onChain.
     */
    private val pending = ConcurrentHashMap<Long, Pending>()

    fun isAwaiting(robotId: Long): Boolean = pending.containsKey(robotId)

    /** 在已在等待 `cancelOrder` 上行时，把后一段动作串在 [Pending.onChain] 之后执行；未在等待则立即执行。 */
    fun chainOnReady(robotId: Long, reason: String, onReady: () -> Unit) {
        // With no await in progress the action runs at once, on the caller's thread.
        val p = pending[robotId]
        // Chaining is done under the same lock as finishAwait, so a finishing chain runs this one
        // at once instead of dropping it.
        val queued = p != null && synchronized(p) {
            if (p.finishing) return@synchronized false
            val prev = p.onChain
            // The latest reason overwrites the earlier one and shows up in the completion log.
            p.reason = reason
            // Chained actions run in the order they were registered: earlier ones first, this one
            // last.
            p.onChain = {
                prev()
                onReady()
            }
            true
        }
        if (!queued) {
            onReady()
            return
        }
        VDACommandService.log(
            robotId,
            "SeerCancelAwait",
            "已在等待 cancelOrder 完成，挂起 $reason",
        )
    }

    /**
     * @param taskNo 下发 cancelOrder 时的运单号。
     */
    fun awaitCancelOrderFinished(
        robotId: Long,
        actionTag: String,
        reason: String,
        taskNo: Long = 0L,
    ) {
        // Non-Seer robots never get an entry, so chainOnReady runs their actions at once.
        if (!Vda5050Env.isSeerVendorRobot(robotId)) return
        // A new cancel takes over the chain of the entry it replaces, unless that one is already
        // finishing and runs its chain itself.
        pending.compute(robotId) { _, old ->
            Pending(
                actionTag = actionTag,
                cancelTaskNo = taskNo,
                reason = reason,
                startedMs = Helpers.now(),
                onChain = old?.let { o -> synchronized(o) { if (o.finishing) null else o.onChain.also { o.finishing = true } } } ?: {},
            )
        }
        VDACommandService.log(
            robotId,
            "SeerCancelAwait",
            "cancelOrder 已下发 action=$actionTag，等待上行 FINISHED/FAILED 或空闲无该 cancel $reason",
        )
    }

    /**
     * await 收敛的唯一出口：先执行 [SeerStaleUplinkOrderGate.consumeAfterCancel] 取走的挂起动作（若有），
     * 再执行 [Pending.onChain]，最后移除本次等待。
     */
    private fun finishAwait(robotId: Long, p: Pending, doneMessage: String) {
        // Both the settled path and the idle path can reach here; the identity check and the
        // finishing flag let only one caller, for the current Pending, go on.
        synchronized(p) {
            if (pending[robotId] !== p || p.finishing) return
            p.finishing = true
        }
        HikInstantAwaitTiming.logCompleted(robotId, "SeerCancelAwait", p.startedMs, doneMessage)
        // Anything the gate held runs before onChain, so it takes effect ahead of chained actions
        // such as clearErrors.
        SeerStaleUplinkOrderGate.consumeAfterCancel(robotId)?.invoke()

        p.onChain.invoke()
        // remove(key, value) keeps a newer Pending that replaced this one during the callbacks.
        pending.remove(robotId, p)
    }

    fun onVdaStateJson(robotId: Long, json: JsonObject) {
        if (!Vda5050Env.isSeerVendorRobot(robotId)) return
        val p = pending[robotId] ?: return
        // The normal exit is when the cancelOrder row for this actionTag is settled.
        if (SeerActionCompletion.isSettledInState(json, p.actionTag, "cancelOrder")) {
            finishAwait(robotId, p, "cancelOrder 上行已 settled → ${p.reason}")
            return
        }
        // 当前上行里没有「actionId+cancelOrder」行，且车端空闲 → 视为完成
        val stLine = SeerActionCompletion.findActionState(json, p.actionTag, "cancelOrder")
        // Fallback when the row is missing: it only counts as done if the order queue is empty and
        // the vehicle is not driving; if the row is still there, the await keeps waiting.
        if (stLine == null && isVehicleIdleForCancelDone(json)) {
            finishAwait(robotId, p, "车端空闲且无 ${p.actionTag} cancelOrder，视为完成 → ${p.reason}")
            return
        }
        // When the row is missing the status is logged as "无".
        val st = stLine?.get("actionStatus")?.asString ?: "无"
        p.lastOverdueWarnMs = HikInstantAwaitTiming.maybeLogOverdue(
            robotId,
            "SeerCancelAwait",
            p.startedMs,
            p.lastOverdueWarnMs,
            "action=${p.actionTag} status=$st",
        )
    }

    /** 上行订单队列为空且车端未在行驶 */
    private fun isVehicleIdleForCancelDone(json: JsonObject): Boolean {
        if (!SeerActionCompletion.isUplinkOrderQueueEmpty(json)) return false
        // A missing or JSON-null driving field counts as not driving.
        val drv = json.get("driving")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        return !drv
    }
}
