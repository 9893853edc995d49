/*
 * Gates each Huaray robot's motion orders so that only one is outstanding at a time.
 * ensureReadyForMotion checks the last uplink state through motionBlockReason. If nothing blocks,
 * scheduleDispatch marks the order in flight and runs onReady, either now or after a delay. If
 * something blocks, it stores a single Pending per robot. Each uplink passes through
 * onVdaStateJson, which frees the in-flight slot on timeout, completion or a newer order and then
 * flushes the pending order. Per-robot generation counters let delayed timers detect that they are
 * stale: bumping a counter cancels the delayed dispatch or timeout check that captured the old
 * value.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAStateService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.Vda5050MoveEdgePath
import com.galsatec.common.Helpers
import com.galsatec.common.timer.TimerService
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * 移动/取放 order 写入 MQTT 前的统一门控：上行 state 就绪且无在途单时才下发，否则挂起等待。
 *
 * [releaseInFlightIfTimedOut] 在上行 state 与本地 **定时器**双路径调用，避免因上行无新包而永远占位。
 */
internal object HuarayMotionPublishGate {
    /**
     * Holds at most one waiting order per robot; a newer request replaces the older one.
     */
    private val pending = ConcurrentHashMap<Long, Pending>()

    /** 已下发、等待车端上行回显的在途单 */
    private val inFlight = ConcurrentHashMap<Long, InFlight>()
    /**
     * A timeout timer acts only if this still equals the generation it captured, so any bump
     * cancels it.
     */
    private val inFlightTimeoutGen = ConcurrentHashMap<Long, Long>()
    /**
     * Uses the same generation scheme for delayed dispatch; bumping it turns an already scheduled
     * onReady into a no-op.
     */
    private val dispatchDelayGen = ConcurrentHashMap<Long, Long>()

    fun ensureReadyForMotion(
        robotId: Long,
        taskNo: Long,
        reason: String,
        publishDelayMs: Long = HuarayInstantAwaitConfig.orderPublishDelayMs(),
        onReady: () -> Unit,
    ) {
        // Non-Huaray robots bypass the gate, and onReady runs synchronously.
        if (!Vda5050Env.isHuarayVendorRobot(robotId)) {
            onReady()
            return
        }
        val orderId = HuarayMoveOrderService.orderIdForTaskNo(taskNo)
        tryPublishWhenStateReady(robotId, taskNo, orderId, reason, onReady, publishDelayMs)
    }

    /** HUARAY MQTT 客户端已写入 order 到 broker 后登记；须 [onVdaStateJson] 见车端上行后再发下一单 */
    fun markOrderPublished(robotId: Long, orderId: String) {
        // Replaces the entry set by scheduleDispatch with a fresh start time and generation, so
        // the timeout counts from the broker write and the earlier timer is voided.
        setInFlight(robotId, orderId)
        VDACommandService.log(
            robotId,
            "motionGate",
            "serialNumber=${VDACommandService.serialNumberForLog(robotId)} order 已写入 MQTT $orderId，等车端 uplink 后再发下一单",
        )
    }

    fun clearPending(robotId: Long, reason: String) {
        val hadPending = pending.remove(robotId)
        val hadInFlight = clearInFlightSlot(robotId)
        // Bumped even when nothing was stored, so a delay already in progress is still cancelled.
        dispatchDelayGen[robotId] = (dispatchDelayGen[robotId] ?: 0L) + 1L
        if (hadPending != null || hadInFlight != null) {
            VDACommandService.log(
                robotId,
                "motionGate",
                "serialNumber=${VDACommandService.serialNumberForLog(robotId)} 已清除门控 在途=${hadInFlight?.orderId ?: "-"} 挂起=${hadPending?.orderId ?: "-"}（$reason）",
            )
        }
    }

    fun onVdaStateJson(robotId: Long, json: JsonObject) {
        if (!Vda5050Env.isHuarayVendorRobot(robotId)) return
        // The order matters: a slot freed by timeout or by this same packet lets tryFlushPending
        // send the waiting order immediately.
        releaseInFlightIfTimedOut(robotId, json)
        refreshInFlightFromUplink(robotId, json)
        tryFlushPending(robotId, json)
    }

    private fun tryPublishWhenStateReady(
        robotId: Long,
        taskNo: Long,
        orderId: String,
        reason: String,
        onReady: () -> Unit,
        publishDelayMs: Long,
    ) {
        // May be null when no uplink has arrived; motionBlockReason then reports the missing
        // state.
        val json = VDAStateService.getLastStateJson(robotId)
        val block = motionBlockReason(robotId, json)
        if (block == null) {
            HuarayInstantAwaitTiming.logCompleted(
                robotId,
                "motionGate",
                Helpers.now(),
                "state 已就绪 → 准备下发 $orderId taskNo=$taskNo",
            )
            // Ready at once, so no Pending is created.
            scheduleDispatch(robotId, orderId, publishDelayMs, onReady)
            return
        }
        val prev = pending[robotId]
        pending[robotId] =
            Pending(
                taskNo = taskNo,
                orderId = orderId,
                onReady = onReady,
                startedMs = prev?.startedMs ?: Helpers.now(),
                blockHint = block,
                publishDelayMs = publishDelayMs,
            )
        val updateHint =
            when {
                prev != null && prev.taskNo != taskNo ->
                    "挂起更新 ${prev.orderId}→$orderId taskNo=${prev.taskNo}→$taskNo"
                prev != null -> "挂起仍为 $orderId taskNo=$taskNo"
                else -> "挂起 $orderId taskNo=$taskNo"
            }
        VDACommandService.log(
            robotId,
            "motionGate",
            "serialNumber=${VDACommandService.serialNumberForLog(robotId)} $updateHint（$block）",
        )
    }

    private fun tryFlushPending(robotId: Long, json: JsonObject? = null) {
        val pend = pending[robotId] ?: return
        // The default null falls back to the cached last state.
        val j = json ?: VDAStateService.getLastStateJson(robotId)
        val block = motionBlockReason(robotId, j)
        if (block != null) {
            // Keeps the value returned by maybeLogOverdue for its next call.
            pend.lastOverdueWarnMs =
                HuarayInstantAwaitTiming.maybeLogOverdue(
                    robotId,
                    "motionGate",
                    pend.startedMs,
                    pend.lastOverdueWarnMs,
                    block,
                )
            return
        }
        // Removed before dispatch so a later uplink cannot flush the same order twice.
        pending.remove(robotId)
        HuarayInstantAwaitTiming.logCompleted(
            robotId,
            "motionGate",
            pend.startedMs,
            "state 已就绪 → 准备下发 ${pend.orderId} taskNo=${pend.taskNo}",
        )
        scheduleDispatch(robotId, pend.orderId, pend.publishDelayMs, pend.onReady)
    }

    private fun scheduleDispatch(robotId: Long, orderId: String, publishDelayMs: Long, onReady: () -> Unit) {
        // Occupies the slot before onReady, even during the delay, so a concurrent request sees
        // the robot as blocked.
        setInFlight(robotId, orderId)
        if (publishDelayMs <= 0L) {
            onReady()
            return
        }
        // If clearPending or a timeout release bumps this before the timer fires, the callback
        // returns without dispatching.
        val myGen = (dispatchDelayGen[robotId] ?: 0L) + 1L
        dispatchDelayGen[robotId] = myGen
        VDACommandService.log(
            robotId,
            "motionGate",
            "serialNumber=${VDACommandService.serialNumberForLog(robotId)} order 门控已通过，${publishDelayMs}ms 后下发 $orderId",
        )
        TimerService.delay(publishDelayMs) {
            if (dispatchDelayGen[robotId] != myGen) return@delay
            dispatchDelayGen.remove(robotId)
            onReady()
        }
    }

    private fun setInFlight(robotId: Long, orderId: String) {
        // For example, gen 3 is captured by the timer; clearInFlightSlot makes it 4, so the timer
        // sees a mismatch and does nothing.
        val gen = (inFlightTimeoutGen[robotId] ?: 0L) + 1L
        inFlightTimeoutGen[robotId] = gen
        inFlight[robotId] = InFlight(orderId, Helpers.now(), gen)
        val timeoutMs = TimeUnit.SECONDS.toMillis(Vda5050Env.motionInFlightTimeoutSec())
        // Fires without a new uplink and uses the cached state; release re-checks age and the
        // echoed orderId itself.
        TimerService.delay(timeoutMs) {
            if (inFlightTimeoutGen[robotId] != gen) return@delay
            releaseInFlightIfTimedOut(robotId, VDAStateService.getLastStateJson(robotId))
        }
    }

    private fun clearInFlightSlot(robotId: Long): InFlight? {
        val removed = inFlight.remove(robotId)
        // Bumped even when nothing was removed, invalidating any pending timeout timer.
        inFlightTimeoutGen[robotId] = (inFlightTimeoutGen[robotId] ?: 0L) + 1L
        return removed
    }

    /**
     * 在途超时释放占位，并丢弃挂起单与待执行的延迟下发；
     * 上行 orderId 仍与在途单一致时不释放。
     */
    private fun releaseInFlightIfTimedOut(robotId: Long, json: JsonObject?): Boolean {
        // Returns true only when it actually freed a slot.
        val flight = inFlight[robotId] ?: return false
        val timeoutMs = TimeUnit.SECONDS.toMillis(Vda5050Env.motionInFlightTimeoutSec())
        // With a 30 s timeout, an entry started at 10000 is kept at 35000 because its age of 25000
        // is less than 30000.
        if (Helpers.now() - flight.startedMs < timeoutMs) return false
        val uplinkOid = json?.get("orderId")?.asString.orEmpty()
        // A vehicle still reporting this orderId is treated as having received it, so the slot
        // stays regardless of age.
        if (uplinkOid == flight.orderId) return false
        clearInFlightSlot(robotId)
        // 同时丢弃旧 pending
        pending.remove(robotId)
        // Cancels any delayed dispatch still waiting for this robot.
        dispatchDelayGen[robotId] = (dispatchDelayGen[robotId] ?: 0L) + 1L
        val elapsed = Helpers.now() - flight.startedMs
        VDACommandService.log(
            robotId,
            "motionGateTimeout",
            "serialNumber=${VDACommandService.serialNumberForLog(robotId)} 在途超时清占位 ${flight.orderId}，已等 " +
                "${HuarayInstantAwaitTiming.formatLatency(elapsed)}，上行 orderId=${uplinkOid.ifEmpty { "(无)" }}" +
                "（视为未接到）；等待 RCS 新指令自然进门",
        )
        return true
    }

    private fun refreshInFlightFromUplink(robotId: Long, json: JsonObject) {
        val expected = inFlight[robotId]?.orderId ?: return
        val uplinkOid = json.get("orderId")?.asString.orEmpty()
        // A missing driving flag counts as not driving.
        val driving = json.get("driving")?.asBoolean ?: false
        if (uplinkOid != expected) {
            val expectedTaskNo = parseTaskNoFromOrderId(expected)
            val uplinkTaskNo = parseTaskNoFromOrderId(uplinkOid)
            // Compares parsed numbers, not strings. For example, expected order-12 with uplink
            // order-15 while standing still frees the slot.
            if (expectedTaskNo != null && uplinkTaskNo != null && uplinkTaskNo > expectedTaskNo && !driving) {
                clearInFlightSlot(robotId)
                VDACommandService.log(
                    robotId,
                    "motionGate",
                    "serialNumber=${VDACommandService.serialNumberForLog(robotId)} 上行已是更新单 $uplinkOid，解除在途 $expected",
                )
                return
            }
            // The uplink shows another order: the slot is freed only if this state reports the
            // expected task's node action as settled.
            if (expectedTaskNo != null && !driving) {
                val actionId = HuarayMoveOrderService.actionIdForTaskNo(expectedTaskNo)
                if (HuarayActionCompletion.hasSettledOrderNodeAction(json, actionId)) {
                    clearInFlightSlot(robotId)
                    VDACommandService.log(
                        robotId,
                        "motionGate",
                        "serialNumber=${VDACommandService.serialNumberForLog(robotId)} $actionId 已 FINISHED/FAILED（上行仍为 $uplinkOid），解除在途 $expected",
                    )
                }
            }
            // Otherwise the slot stays until a later uplink or the timeout frees it.
            return
        }
        // The uplink echoes our order: the slot stays while its node action is unfinished or the
        // move queue is still active.
        val expectedTaskNo = parseTaskNoFromOrderId(expected)
        if (expectedTaskNo != null) {
            val actionId = HuarayMoveOrderService.actionIdForTaskNo(expectedTaskNo)
            if (HuarayActionCompletion.hasUnfinishedOrderNodeAction(json, actionId)) {
                return
            }
        }
        if (Vda5050MoveEdgePath.uplinkMoveQueueStillActive(json)) return
        clearInFlightSlot(robotId)
        VDACommandService.log(
            robotId,
            "motionGate",
            "serialNumber=${VDACommandService.serialNumberForLog(robotId)} $expected 车端已执行完毕，可接下一单",
        )
    }

    private fun parseTaskNoFromOrderId(orderId: String): Long? {
        // Takes the first match anywhere in the id, e.g. "order-42" gives 42; no match or an
        // overflowing number gives null.
        val match = Regex("order-(\\d+)").find(orderId) ?: return null
        return match.groupValues.getOrNull(1)?.toLongOrNull()
    }

    private fun motionBlockReason(robotId: Long, json: JsonObject?): String? {
        // Releases a stale slot first so an expired order does not block; this mutates gate state
        // as a side effect.
        releaseInFlightIfTimedOut(robotId, json)
        // Checked in priority order: in-flight, then awaiting cancel, then missing state, then
        // vehicle readiness.
        inFlight[robotId]?.let { return "已下发 ${it.orderId} 等车端执行" }
        if (HuarayCancelOrderAwaitCoordinator.isAwaiting(robotId)) {
            return "已发 cancelOrder，等待上行 FINISHED"
        }
        if (json == null) return "尚无上行 state"
        return HuarayActionCompletion.motionNotReadyReason(json)
    }

    /**
     * startedMs is the base for the timeout age.
     */
    private class InFlight(
        val orderId: String,
        val startedMs: Long,
        val timeoutGen: Long,
    )

    /**
     * lastOverdueWarnMs is volatile because uplink processing and dispatch may run on different
     * threads.
     */
    private class Pending(
        val taskNo: Long,
        val orderId: String,
        val onReady: () -> Unit,
        val startedMs: Long,
        val blockHint: String,
        val publishDelayMs: Long,
        @Volatile var lastOverdueWarnMs: Long = 0L,
    )
}
