/*
 * Decides when a new motion order may be sent to a Seer-vendor robot, and calls the caller's
 * onReady callback only once the robot's last reported VDA state allows it. A call to
 * ensureReadyForMotion either dispatches at once, after an optional delay, or parks one pending
 * entry per robot until onVdaStateJson sees a state that no longer blocks. Each dispatch occupies
 * an in-flight slot per robot, and that slot blocks further orders until uplink state confirms the
 * order, a newer order appears, or the slot times out. Per-robot generation counters make stale
 * timer callbacks do nothing after a clear or a newer schedule.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.VDAStateService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.Vda5050MoveEdgePath
import com.galsatec.agvserver.server.vda5050.hik.HikInstantAwaitConfig
import com.galsatec.agvserver.server.vda5050.hik.HikInstantAwaitTiming
import com.galsatec.common.Helpers
import com.galsatec.common.timer.TimerService
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * **Seer 是否已可再下新 order**，统一门控。
 *
 * 接入点：
 * - [onVdaStateJson]：每条 state 到达
 * - [markOrderPublished]：order MQTT 已写入
 * - [clearPending]：取消 / 终止
 */
object SeerMotionPublishGate {

    /**
     * startedMs is carried over from the replaced entry when a robot's pending order is updated,
     * so the overdue log measures the whole wait rather than the wait since the latest update.
     */
    private class Pending(
        val taskNo: Long,
        val orderId: String,
        val onReady: () -> Unit,
        val startedMs: Long,
        val blockHint: String,
        val publishDelayMs: Long,
        /** 上次超时巡检打印时间，供 [HikInstantAwaitTiming.maybeLogOverdue] */
        @Volatile var lastOverdueWarnMs: Long = 0L
    )

    /**
     * Holds at most one entry per robot: a later blocked call replaces the earlier one, and the
     * replaced onReady is dropped without being called.
     */
    private val pending = ConcurrentHashMap<Long, Pending>()

    /** 已下发 order、等车端 uplink 确认再放下一任务 */
    private class InFlight(
        val orderId: String,
        val startedMs: Long,
        val timeoutGen: Long,
    )

    private val inFlight = ConcurrentHashMap<Long, InFlight>()
    /**
     * Bumped on every set and every clear of the in-flight slot. A timeout timer acts only if its
     * captured generation is still current: the timer is set at 3, a clear moves the counter to 4,
     * and the timer returns without doing anything.
     */
    private val inFlightTimeoutGen = ConcurrentHashMap<Long, Long>()

    /** 门控通过后 delay 下发的代际；[clearPending] 递增使排队中的下发失效 */
    private val dispatchDelayGen = ConcurrentHashMap<Long, Long>()

    /**
     * 门控入口：向 Seer 下发 [taskNo] 对应 order 前调用。
     *
     * - 非 Seer 车辆：立即 [onReady]
     * - state 已就绪：[publishDelayMs] 后 [onReady]（<= 0 时立即）
     * - 未就绪：挂起，等待 [onVdaStateJson] 再判
     */
    fun ensureReadyForMotion(
        robotId: Long,
        taskNo: Long,
        reason: String,
        publishDelayMs: Long = HikInstantAwaitConfig.orderPublishDelayMs(),
        onReady: () -> Unit,
    ) {
        /**
         * Non-Seer robots bypass the gate completely. No pending or in-flight state is recorded
         * for them.
         */
        if (!Vda5050Env.isSeerVendorRobot(robotId)) {
            onReady()
            return
        }
        /**
         * This is the same id that in-flight tracking later compares with the orderId reported in
         * uplink state.
         */
        val orderId = SeerMoveOrderService.orderIdForTaskNo(taskNo)
        tryPublishWhenStateReady(robotId, taskNo, orderId, reason, onReady, publishDelayMs)
    }

    /** order JSON 已写入 MQTT；等车端 uplink 确认执行完毕后再允许下一单。 */
    fun markOrderPublished(robotId: Long, orderId: String) {
        // Resets the slot that scheduleDispatch already set. This gives a new generation and a
        // fresh startedMs, so the timeout counts from the actual MQTT write, and the earlier
        // timeout timer is invalidated.
        setInFlight(robotId, orderId)
        VDACommandService.log(
            robotId,
            "motionGate",
            "serialNumber=${VDACommandService.serialNumberForLog(robotId)} order 已写入 MQTT $orderId，等车端 uplink 后再发下一单",
        )
    }

    fun clearPending(robotId: Long, reason: String) {
        val removed = pending.remove(robotId)
        val flight = clearInFlightSlot(robotId)
        // Bumping this counter makes a delayed dispatch that is already queued in scheduleDispatch
        // see a mismatched generation and skip onReady.
        dispatchDelayGen[robotId] = (dispatchDelayGen[robotId] ?: 0L) + 1L
        // Logs only when something was actually removed, so repeated cancels stay quiet.
        if (removed != null || flight != null) {
            VDACommandService.log(
                robotId,
                "motionGate",
                "serialNumber=${VDACommandService.serialNumberForLog(robotId)} 已清除门控 " +
                    "在途=${flight?.orderId ?: "-"} 挂起=${removed?.orderId ?: "-"}（$reason）",
            )
        }
    }

    /** MQTT state 到达：先处理在途超时与上行确认，再尝试放行挂起的 order。 */
    fun onVdaStateJson(robotId: Long, json: JsonObject) {
        if (!Vda5050Env.isSeerVendorRobot(robotId)) return
        // The order matters here. Timeout release and uplink confirmation run first, so a slot
        // freed by either step lets the pending order go out on this same state message.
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
        // The cached state may be null. In that case motionBlockReason reports that there is no
        // state yet, and the order is parked.
        val json = VDAStateService.getLastStateJson(robotId)
        val block = motionBlockReason(robotId, json)
        if (block == null) {
            HikInstantAwaitTiming.logCompleted(
                robotId,
                "motionGate",
                Helpers.now(),
                "state 已就绪 → 准备下发 $orderId taskNo=$taskNo",
            )
            scheduleDispatch(robotId, orderId, publishDelayMs, onReady)
            return
        }
        val old = pending[robotId]
        pending[robotId] =
            Pending(
                taskNo,
                orderId,
                onReady,
                old?.startedMs ?: Helpers.now(),
                block,
                publishDelayMs,
            )
        VDACommandService.log(
            robotId,
            "motionGate",
            if (old != null && old.taskNo != taskNo) {
                "serialNumber=${VDACommandService.serialNumberForLog(robotId)} 挂起更新 " +
                    "${old.orderId}→${orderId} taskNo=${old.taskNo}→$taskNo（$block）"
            } else if (old != null) {
                "serialNumber=${VDACommandService.serialNumberForLog(robotId)} 挂起仍为 " +
                    "$orderId taskNo=$taskNo（$block）"
            } else {
                "serialNumber=${VDACommandService.serialNumberForLog(robotId)} 挂起 $orderId taskNo=$taskNo（$block）"
            },
        )
    }

    /**
     * When json is null, the cached last state is used instead.
     */
    private fun tryFlushPending(robotId: Long, json: JsonObject? = null) {
        val pend = pending[robotId] ?: return
        val j = json ?: VDAStateService.getLastStateJson(robotId)
        val block = motionBlockReason(robotId, j)

        if (block != null) {
            // While the order is still blocked, the only action is throttled overdue logging. The
            // returned timestamp is stored so that the next check can tell whether to warn again.
            pend.lastOverdueWarnMs =
                HikInstantAwaitTiming.maybeLogOverdue(
                    robotId,
                    "motionGate",
                    pend.startedMs,
                    pend.lastOverdueWarnMs,
                    block,
                )
            return
        }

        // The entry is removed before dispatch, so a later state message cannot dispatch the same
        // order a second time.
        pending.remove(robotId)
        HikInstantAwaitTiming.logCompleted(
            robotId,
            "motionGate",
            pend.startedMs,
            "state 已就绪 → 准备下发 ${pend.orderId} taskNo=${pend.taskNo}",
        )
        scheduleDispatch(robotId, pend.orderId, pend.publishDelayMs, pend.onReady)
    }

    private fun scheduleDispatch(
        robotId: Long,
        orderId: String,
        publishDelayMs: Long,
        onReady: () -> Unit,
    ) {
        // The in-flight slot is taken before onReady, even when there is a delay, so other orders
        // stay blocked during the delay window.
        setInFlight(robotId, orderId)
        if (publishDelayMs <= 0L) {
            onReady()
            return
        }
        // Example: the counter goes from 4 to 5 and the timer captures 5. If clearPending moves
        // the counter to 6 before the timer expires, the callback returns without calling onReady.
        val gen = (dispatchDelayGen[robotId] ?: 0L) + 1L
        dispatchDelayGen[robotId] = gen
        VDACommandService.log(
            robotId,
            "motionGate",
            "serialNumber=${VDACommandService.serialNumberForLog(robotId)} 门控已通过，${publishDelayMs}ms 后下发 $orderId",
        )
        TimerService.delay(publishDelayMs) {
            if (dispatchDelayGen[robotId]?.takeIf { it == gen } == null) return@delay
            // The counter is removed after firing, so the next scheduled dispatch starts again
            // from 1.
            dispatchDelayGen.remove(robotId)
            onReady()
        }
    }

    private fun setInFlight(robotId: Long, orderId: String) {
        val gen = (inFlightTimeoutGen[robotId] ?: 0L) + 1L
        inFlightTimeoutGen[robotId] = gen
        val startedMs = Helpers.now()
        inFlight[robotId] = InFlight(orderId, startedMs, gen)
        val timeoutMs = TimeUnit.SECONDS.toMillis(Vda5050Env.motionInFlightTimeoutSec())
        // The timer lets a stale slot be released even if no new state message arrives. It still
        // checks the cached state, so an acknowledged order is kept.
        TimerService.delay(timeoutMs) {
            if (inFlightTimeoutGen[robotId]?.takeIf { it == gen } == null) return@delay
            releaseInFlightIfTimedOut(robotId, VDAStateService.getLastStateJson(robotId))
        }
    }

    private fun clearInFlightSlot(robotId: Long): InFlight? {
        val removed = inFlight.remove(robotId)
        inFlightTimeoutGen[robotId] = (inFlightTimeoutGen[robotId] ?: 0L) + 1L
        return removed
    }

    private fun releaseInFlightIfTimedOut(robotId: Long, json: JsonObject?): Boolean {
        val flight = inFlight[robotId] ?: return false
        val timeoutMs = TimeUnit.SECONDS.toMillis(Vda5050Env.motionInFlightTimeoutSec())
        // Example: with a 30 s timeout and a start at 0 ms, a check at 31000 ms goes on to the
        // acknowledgement test below.
        if (Helpers.now() - flight.startedMs < timeoutMs) return false

        val uplinkOid = json?.get("orderId")?.asString.orEmpty()
        // If the robot already reports this orderId, the order counts as received, and the slot is
        // kept even past the timeout.
        if (uplinkOid == flight.orderId) return false

        clearInFlightSlot(robotId)
        // A timeout also discards any pending order and invalidates any queued delayed dispatch.
        // The next order must enter through ensureReadyForMotion again.
        pending.remove(robotId)
        dispatchDelayGen[robotId] = (dispatchDelayGen[robotId] ?: 0L) + 1L
        VDACommandService.log(
            robotId,
            "motionGateTimeout",
            "serialNumber=${VDACommandService.serialNumberForLog(robotId)} 在途超时清占位 ${flight.orderId}，" +
                "已等 ${HikInstantAwaitTiming.formatLatency(Helpers.now() - flight.startedMs)}，" +
                "上行 orderId=${uplinkOid.ifEmpty { "(无)" }}（视为未接到）；等待 RCS 新指令自然进门",
        )
        return true
    }

    private fun refreshInFlightFromUplink(robotId: Long, json: JsonObject) {
        val flight = inFlight[robotId] ?: return
        val expected = flight.orderId
        val uplinkOid = json.get("orderId")?.asString.orEmpty()
        val driving = json.get("driving")?.asBoolean ?: false

        if (uplinkOid != expected) {
            val flightTaskNo = parseTaskNoFromOrderId(expected)
            val uplinkTaskNo = parseTaskNoFromOrderId(uplinkOid)
            // Example: with order-12 in flight and uplink order-15 reported while not driving, the
            // in-flight order is treated as superseded, and the slot is cleared.
            if (flightTaskNo != null && uplinkTaskNo != null && uplinkTaskNo > flightTaskNo && !driving) {
                clearInFlightSlot(robotId)
                VDACommandService.log(
                    robotId,
                    "motionGate",
                    "serialNumber=${VDACommandService.serialNumberForLog(robotId)} " +
                        "上行已是更新单 $uplinkOid，解除在途 $expected",
                )
                return
            }
            // As a fallback, the slot is also cleared once the in-flight order's node action
            // action-N is reported as settled, even though the uplink still shows another order.
            if (flightTaskNo != null && !driving) {
                val instantActionId = "action-$flightTaskNo"
                if (SeerActionCompletion.hasSettledOrderNodeAction(json, instantActionId)) {
                    clearInFlightSlot(robotId)
                    VDACommandService.log(
                        robotId,
                        "motionGate",
                        "serialNumber=${VDACommandService.serialNumberForLog(robotId)} " +
                            "$instantActionId 已 FINISHED/FAILED（上行仍为 $uplinkOid），解除在途 $expected",
                    )
                }
            }
            return
        }

        // The uplink matches the in-flight order. The slot is kept while that order's node action
        // is unfinished or the move queue is still active, and it is cleared only when both checks
        // pass.
        val taskNo = parseTaskNoFromOrderId(expected)
        if (taskNo != null &&
            SeerActionCompletion.hasUnfinishedOrderNodeAction(json, "action-$taskNo")
        ) {
            return
        }
        if (Vda5050MoveEdgePath.uplinkMoveQueueStillActive(json)) {
            return
        }
        clearInFlightSlot(robotId)
        VDACommandService.log(
            robotId,
            "motionGate",
            "serialNumber=${VDACommandService.serialNumberForLog(robotId)} $expected 车端已执行完毕，可接下一单",
        )
    }

    /**
     * Takes the first digit run after "order-". For example, "order-42" gives 42, while an empty
     * string, no match, or a value too large for Long gives null.
     */
    private fun parseTaskNoFromOrderId(orderId: String): Long? =
        Regex("""order-(\d+)""").find(orderId)?.groupValues?.getOrNull(1)?.toLongOrNull()

    /** 在途 order、等待 cancelOrder 上行、尚无 state 时返回原因；否则取 [SeerActionCompletion.motionNotReadyReason]。 */
    private fun motionBlockReason(robotId: Long, json: JsonObject?): String? {
        // A timed-out slot is released first, so that an expired in-flight order does not block.
        releaseInFlightIfTimedOut(robotId, json)
        // Block reasons are checked in this order: in-flight order, pending cancelOrder, missing
        // state, and then the action-completion check on the state.
        inFlight[robotId]?.let { return "已下发 ${it.orderId} 等车端执行" }
        if (SeerCancelOrderAwaitCoordinator.isAwaiting(robotId)) {
            return "已发 cancelOrder，等待上行 FINISHED/FAILED"
        }
        if (json == null) return "尚无上行 state"
        return SeerActionCompletion.motionNotReadyReason(json)
    }
}
