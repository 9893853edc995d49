/*
 * Holds back motion orders for Hik vendor robots until the robot's uplinked state allows them,
 * keeping at most one in-flight order and one pending request per robot. A request either
 * dispatches at once, after an optional delay, or is parked in the pending map. Each state uplink
 * through onVdaStateJson first drops a timed-out in-flight slot, then clears the slot when the
 * uplink shows the order done or superseded, then retries the pending request. Per-robot
 * generation counters let a newer slot or a clear void older timer callbacks, and
 * markOrderPublished re-arms the slot once an order is written to MQTT.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.vda5050.VDAStateService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.Vda5050MoveEdgePath
import com.galsatec.common.Helpers
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

object HikMotionPublishGate {
    /**
     * One parked request, and only the latest per robot is kept; lastOverdueWarnMs carries the
     * throttle value returned by HikInstantAwaitTiming.maybeLogOverdue from one uplink to the
     * next.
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

    /**
     * timeoutGen records the inFlightTimeoutGen value at creation, and the timeout timer acts only
     * while that value is still current.
     */
    private class InFlight(val orderId: String, val startedMs: Long, val timeoutGen: Long)

    private val pending = ConcurrentHashMap<Long, Pending>()
    private val inFlight = ConcurrentHashMap<Long, InFlight>()
    /**
     * Bumped on every set or clear of the in-flight slot, so an older timeout timer sees a
     * mismatch and does nothing.
     */
    private val inFlightTimeoutGen = ConcurrentHashMap<Long, Long>()
    /**
     * Bumped by a new delayed dispatch, by clearPending and by a timeout release; a delayed
     * onReady runs only if the value it captured is still stored here.
     */
    private val dispatchDelayGen = ConcurrentHashMap<Long, Long>()

    /**
     * 非海康车直接执行 onReady；海康车等 state 就绪后再下发，未就绪时挂起，由 state 上行唤醒。
     */
    fun ensureReadyForMotion(
        robotId: Long,
        taskNo: Long,
        reason: String,
        publishDelayMs: Long = HikInstantAwaitConfig.orderPublishDelayMs(),
        onReady: () -> Unit,
    ) {
        /**
         * Robots that are not Hik vendor robots skip all gating, and onReady runs synchronously on
         * the caller's thread.
         */
        if (!Vda5050Env.isHikVendorRobot(robotId)) {
            onReady()
            return
        }
        val orderId = HikMoveOrderService.orderIdForTaskNo(taskNo)
        tryPublishWhenStateReady(robotId, taskNo, orderId, reason, onReady, publishDelayMs)
    }

    /** order 已写入 MQTT；在车端 uplink 确认前占位，避免重复下发 */
    fun markOrderPublished(robotId: Long, orderId: String) {
        // Re-arming resets the start time and timeout generation, so the timeout window counts
        // from the MQTT write rather than from gate passage.
        setInFlight(robotId, orderId)
        com.galsatec.agvserver.server.vda5050.VDACommandService.log(
            robotId,
            "motionGate",
            "serialNumber=${com.galsatec.agvserver.server.vda5050.VDACommandService.serialNumberForLog(robotId)} order 已写入 MQTT $orderId，等车端 uplink 后再发下一单",
        )
    }

    fun clearPending(robotId: Long, reason: String) {
        val removed = pending.remove(robotId)
        val flight = clearInFlightSlot(robotId)
        // Bumping the generation even when nothing was stored voids any delayed dispatch whose
        // timer is still running.
        dispatchDelayGen[robotId] = (dispatchDelayGen[robotId] ?: 0L) + 1L
        if (removed != null || flight != null) {
            com.galsatec.agvserver.server.vda5050.VDACommandService.log(
                robotId,
                "motionGate",
                "serialNumber=${com.galsatec.agvserver.server.vda5050.VDACommandService.serialNumberForLog(robotId)} 已清除门控 " +
                    "在途=${flight?.orderId ?: "-"} 挂起=${removed?.orderId ?: "-"}（$reason）",
            )
        }
    }

    fun onVdaStateJson(robotId: Long, json: JsonObject) {
        if (!Vda5050Env.isHikVendorRobot(robotId)) return
        // Order matters: an overdue slot is released first, the uplink may then free the slot, and
        // only after both steps is the pending request retried.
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
        // Uses the last stored state, so a robot that is already ready dispatches without waiting
        // for another uplink.
        val json = VDAStateService.getLastStateJson(robotId)
        val blockReason = motionBlockReason(robotId, json)
        if (blockReason == null) {
            HikInstantAwaitTiming.logCompleted(
                robotId,
                "motionGate",
                Helpers.now(),
                "state 已就绪 → 准备下发 $orderId taskNo=$taskNo",
            )
            scheduleDispatch(robotId, orderId, publishDelayMs, onReady)
            return
        }
        val prev = pending[robotId]
        // A replacement keeps the first startedMs, so overdue logging measures the whole wait; for
        // example, a request at t=1000 replaced at t=4000 still counts from t=1000, and the
        // earlier onReady is dropped.
        pending[robotId] = Pending(taskNo, orderId, onReady, prev?.startedMs ?: Helpers.now(), blockReason, publishDelayMs)
        val msg =
            when {
                prev != null && prev.taskNo != taskNo ->
                    "serialNumber=${com.galsatec.agvserver.server.vda5050.VDACommandService.serialNumberForLog(robotId)} 挂起更新 ${prev.orderId}→$orderId taskNo=${prev.taskNo}→$taskNo（$blockReason）"
                prev != null ->
                    "serialNumber=${com.galsatec.agvserver.server.vda5050.VDACommandService.serialNumberForLog(robotId)} 挂起仍为 $orderId taskNo=$taskNo（$blockReason）"
                else ->
                    "serialNumber=${com.galsatec.agvserver.server.vda5050.VDACommandService.serialNumberForLog(robotId)} 挂起 $orderId taskNo=$taskNo（$blockReason）"
            }
        com.galsatec.agvserver.server.vda5050.VDACommandService.log(robotId, "motionGate", msg)
    }

    private fun tryFlushPending(robotId: Long, json: JsonObject? = null) {
        val pend = pending[robotId] ?: return
        val stateJson = json ?: VDAStateService.getLastStateJson(robotId)
        val blockReason = motionBlockReason(robotId, stateJson)
        if (blockReason != null) {
            // While still blocked, only the throttle timestamp is stored, so repeated uplinks do
            // not warn on every message.
            pend.lastOverdueWarnMs =
                HikInstantAwaitTiming.maybeLogOverdue(
                    robotId,
                    "motionGate",
                    pend.startedMs,
                    pend.lastOverdueWarnMs,
                    blockReason,
                )
            return
        }
        // Removed before dispatch so that a later uplink cannot flush the same request again.
        pending.remove(robotId)
        HikInstantAwaitTiming.logCompleted(
            robotId,
            "motionGate",
            pend.startedMs,
            "state 已就绪 → 准备下发 ${pend.orderId} taskNo=${pend.taskNo}",
        )
        scheduleDispatch(robotId, pend.orderId, pend.publishDelayMs, pend.onReady)
    }

    /** 门控通过后延迟 publishDelayMs 再下发；更新的 gen 会作废之前的延迟下发 */
    private fun scheduleDispatch(robotId: Long, orderId: String, publishDelayMs: Long, onReady: () -> Unit) {
        // The slot is taken before any delay, so motionBlockReason blocks other requests for this
        // robot during publishDelayMs.
        setInFlight(robotId, orderId)
        if (publishDelayMs <= 0L) {
            onReady()
            return
        }
        // For example, with 3 stored this timer captures 4; a later dispatch or clear that moves
        // the value to 5 makes this callback return without calling onReady.
        val gen = (dispatchDelayGen[robotId] ?: 0L) + 1L
        dispatchDelayGen[robotId] = gen
        com.galsatec.agvserver.server.vda5050.VDACommandService.log(
            robotId,
            "motionGate",
            "serialNumber=${com.galsatec.agvserver.server.vda5050.VDACommandService.serialNumberForLog(robotId)} order 门控已通过，${publishDelayMs}ms 后下发 $orderId",
        )
        com.galsatec.common.timer.TimerService.delay(publishDelayMs) {
            if (dispatchDelayGen[robotId] != gen) return@delay
            dispatchDelayGen.remove(robotId)
            onReady()
        }
    }

    private fun setInFlight(robotId: Long, orderId: String) {
        val gen = (inFlightTimeoutGen[robotId] ?: 0L) + 1L
        inFlightTimeoutGen[robotId] = gen
        val startedMs = Helpers.now()
        inFlight[robotId] = InFlight(orderId, startedMs, gen)
        val timeoutMs =
            java.util.concurrent.TimeUnit.SECONDS.toMillis(Vda5050Env.motionInFlightTimeoutSec())
        // When the timer fires it re-checks against the latest stored state, so a slot whose order
        // id the robot echoes back is kept past the timeout.
        com.galsatec.common.timer.TimerService.delay(timeoutMs) {
            if (inFlightTimeoutGen[robotId] != gen) return@delay
            releaseInFlightIfTimedOut(robotId, VDAStateService.getLastStateJson(robotId))
        }
    }

    private fun clearInFlightSlot(robotId: Long): InFlight? {
        val removed = inFlight.remove(robotId)
        // Bumping the generation voids the timeout timer of the removed slot.
        inFlightTimeoutGen[robotId] = (inFlightTimeoutGen[robotId] ?: 0L) + 1L
        return removed
    }

    private fun releaseInFlightIfTimedOut(robotId: Long, json: JsonObject?): Boolean {
        val flight = inFlight[robotId] ?: return false
        val timeoutMs =
            java.util.concurrent.TimeUnit.SECONDS.toMillis(Vda5050Env.motionInFlightTimeoutSec())
        // For example, if motionInFlightTimeoutSec() returns 30 and the slot started at t=0, an
        // uplink at t=20 s keeps it; at t=31 s the slot is released unless the uplink's orderId
        // equals the slot's.
        if (Helpers.now() - flight.startedMs < timeoutMs) return false
        val uplinkOid = json?.get("orderId")?.asString.orEmpty()
        if (uplinkOid == flight.orderId) return false
        clearInFlightSlot(robotId)
        // A timeout also drops the pending request and voids delayed dispatches, so nothing parked
        // is replayed and only a fresh request dispatches.
        pending.remove(robotId)
        dispatchDelayGen[robotId] = (dispatchDelayGen[robotId] ?: 0L) + 1L
        com.galsatec.agvserver.server.vda5050.VDACommandService.log(
            robotId,
            "motionGateTimeout",
            "serialNumber=${com.galsatec.agvserver.server.vda5050.VDACommandService.serialNumberForLog(robotId)} " +
                "在途超时清占位 ${flight.orderId}，已等 ${HikInstantAwaitTiming.formatLatency(Helpers.now() - flight.startedMs)}，" +
                "上行 orderId=${uplinkOid.ifEmpty { "(无)" }}（视为未接到）；等待 RCS 新指令自然进门",
        )
        return true
    }

    private fun refreshInFlightFromUplink(robotId: Long, json: JsonObject) {
        val flight = inFlight[robotId] ?: return
        val expected = flight.orderId
        val uplinkOid = json.get("orderId")?.asString.orEmpty()
        // A missing driving field counts as stopped, which lets the release branches below
        // proceed.
        val driving = json.get("driving")?.asBoolean ?: false

        if (uplinkOid != expected) {
            // 上行已是更新的单且车未行驶 → 清占位
            val expectedTask = parseTaskNoFromOrderId(expected)
            val uplinkTask = parseTaskNoFromOrderId(uplinkOid)
            // For example, with slot order-5, an uplink of order-7 and a stopped robot clear the
            // slot; an uplink of order-3, or an id without an order-<digits> part, falls through.
            if (expectedTask != null && uplinkTask != null && uplinkTask > expectedTask && !driving) {
                clearInFlightSlot(robotId)
                com.galsatec.agvserver.server.vda5050.VDACommandService.log(
                    robotId,
                    "motionGate",
                    "serialNumber=${com.galsatec.agvserver.server.vda5050.VDACommandService.serialNumberForLog(robotId)} 上行已是更新单 $uplinkOid，解除在途 $expected",
                )
                return
            }
            // orderId 不一致但在途单的 action 已 FINISHED/FAILED → 释放占位
            if (expectedTask != null && !driving) {
                val actionTag = HikMoveOrderService.actionIdForTaskNo(expectedTask)
                if (HikActionCompletion.hasSettledOrderNodeAction(json, actionTag)) {
                    clearInFlightSlot(robotId)
                    com.galsatec.agvserver.server.vda5050.VDACommandService.log(
                        robotId,
                        "motionGate",
                        "serialNumber=${com.galsatec.agvserver.server.vda5050.VDACommandService.serialNumberForLog(robotId)} $actionTag 已 FINISHED/FAILED（上行仍为 $uplinkOid），解除在途 $expected",
                    )
                    return
                }
            }
            // A mismatched uplink that meets neither case leaves the slot to the timeout.
            return
        }

        // When the uplink matches the slot, the slot is kept while the task's node action is
        // unfinished or the move queue is still active, and cleared only when both have ended.
        val taskNo = parseTaskNoFromOrderId(expected)
        if (taskNo != null) {
            val actionTag = HikMoveOrderService.actionIdForTaskNo(taskNo)
            if (HikActionCompletion.hasUnfinishedOrderNodeAction(json, actionTag)) return
        }
        if (Vda5050MoveEdgePath.uplinkMoveQueueStillActive(json)) return

        clearInFlightSlot(robotId)
        com.galsatec.agvserver.server.vda5050.VDACommandService.log(
            robotId,
            "motionGate",
            "serialNumber=${com.galsatec.agvserver.server.vda5050.VDACommandService.serialNumberForLog(robotId)} $expected 车端已执行完毕，可接下一单",
        )
    }

    /** order-{taskNo} → taskNo */
    private fun parseTaskNoFromOrderId(orderId: String): Long? =
        Regex("""order-(\d+)""").find(orderId)?.groupValues?.getOrNull(1)?.toLongOrNull()

    private fun motionBlockReason(robotId: Long, json: JsonObject?): String? {
        // Checks run in priority order and the first hit is returned, with null meaning motion may
        // be published; the timeout release comes first so that an expired slot does not block.
        releaseInFlightIfTimedOut(robotId, json)
        inFlight[robotId]?.let { return "已下发 ${it.orderId} 等车端执行" }
        if (HikCancelOrderAwaitCoordinator.isAwaiting(robotId)) return "已发 cancelOrder，等待上行 FINISHED"
        // With no stored state the robot stays blocked until its first uplink flushes the request.
        if (json == null) return "尚无上行 state"
        return HikActionCompletion.motionNotReadyReason(json)
    }
}
