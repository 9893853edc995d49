/*
 * Gates new orders for Huaray robots and holds the continuation to run once an internal
 * cancelOrder has been requested. ensureClearBeforeNewOrder runs its callback at once; cancelThen
 * stores one pending callback per robot and requests a cancel only if none is already awaited, and
 * consumeAfterCancel hands the stored callback out once.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import java.util.concurrent.ConcurrentHashMap

/**
 * Huaray：下发新单前的放行入口，以及内部 **`cancelOrder`** 后续动作的登记与取出。
 */
internal object HuarayStaleUplinkOrderGate {
    /**
     * 直接放行，执行 [onReady]。
     */
    fun ensureClearBeforeNewOrder(
        robotId: Long,
        newTaskNo: Long,
        reason: String,
        newMoveEdgeIds: List<String>? = null,
        onReady: () -> Unit,
    ) {
        // The callback runs at once, on the caller's thread.
        onReady()
    }

    private val afterCancel = ConcurrentHashMap<Long, () -> Unit>()

    fun cancelThen(robotId: Long, reason: String, onReady: () -> Unit) {
        // Robots of other vendors skip the cancel and continue at once.
        if (!Vda5050Env.isHuarayVendorRobot(robotId)) {
            onReady()
            return
        }
        // Stored before the await check, so a second call while a cancel is pending replaces the
        // earlier continuation instead of sending another cancel.
        afterCancel[robotId] = onReady
        if (HuarayCancelOrderAwaitCoordinator.isAwaiting(robotId)) {
            VDACommandService.log(robotId, "HuarayStaleOrder", "已在等待 cancel，更新后续（$reason）")
            return
        }
        VDACommandService.log(robotId, "HuarayStaleOrder", "内部 cancelOrder（$reason）")
        VDACommandService.requestVdaInternalCancelOrder(robotId, reason)
    }

    /**
     * Removing on read means each stored continuation can be taken at most once.
     */
    internal fun consumeAfterCancel(robotId: Long): (() -> Unit)? = afterCancel.remove(robotId)
}
