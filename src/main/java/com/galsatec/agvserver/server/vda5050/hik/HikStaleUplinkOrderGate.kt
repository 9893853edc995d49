/*
 * Holds per-robot callbacks to run after an internal cancelOrder. cancelThen stores the callback
 * and requests the cancel, unless a cancel is already awaited. consumeAfterCancel later removes
 * the callback and returns it to its caller. Robots that are not Hik vendor robots run the
 * callback immediately.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import java.util.concurrent.ConcurrentHashMap

/**
 * 海康机器人：先发内部 cancelOrder，后续回调暂存，由 [consumeAfterCancel] 取出执行。
 */
object HikStaleUplinkOrderGate {

    /**
     * 直接执行 [onReady]。
     */
    fun ensureClearBeforeNewOrder(
        robotId: Long,
        newTaskNo: Long,
        reason: String,
        newMoveEdgeIds: List<String>? = null,
        onReady: () -> Unit,
    ) {
        onReady()
    }

    private val afterCancel = ConcurrentHashMap<Long, () -> Unit>()

    fun cancelThen(robotId: Long, reason: String, onReady: () -> Unit) {
        if (!Vda5050Env.isHikVendorRobot(robotId)) {
            onReady()
            return
        }
        // Only the latest callback per robot is kept; a second request while waiting replaces the
        // first, which then never runs.
        afterCancel[robotId] = onReady
        if (HikCancelOrderAwaitCoordinator.isAwaiting(robotId)) {
            VDACommandService.log(robotId, "HikStaleOrder", "已在等待 cancel，更新后续（$reason）")
            return
        }
        VDACommandService.log(robotId, "HikStaleOrder", "内部 cancelOrder（$reason）")
        VDACommandService.requestVdaInternalCancelOrder(robotId, reason)
    }

    internal fun consumeAfterCancel(robotId: Long): (() -> Unit)? = afterCancel.remove(robotId)
}
