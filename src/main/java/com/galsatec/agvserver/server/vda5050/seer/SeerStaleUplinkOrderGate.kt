/*
 * Runs a caller's follow-up action for a Seer robot only after an internal cancelOrder has been
 * sent, and keeps at most one pending follow-up per robot in a concurrent map. cancelThen stores
 * the lambda and issues the cancel, unless a cancel wait is already in progress.
 * consumeAfterCancel later removes the lambda and returns it for the caller to run, and
 * abandonAfterCancel discards it. For robots that are not Seer robots, and in
 * ensureClearBeforeNewOrder, the callback runs at once.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import java.util.concurrent.ConcurrentHashMap

/**
 * Seer 专用：先下发内部 **cancelOrder**，待 cancel 收敛后再执行登记的后续动作。
 */
internal object SeerStaleUplinkOrderGate {

    /**
     * 不再拦截新令，直接执行 [onReady]。
     */
    @Suppress("UNUSED_PARAMETER")
    fun ensureClearBeforeNewOrder(
        robotId: Long,
        newTaskNo: Long,
        reason: String,
        newMoveEdgeIds: List<String>? = null,
        onReady: () -> Unit,
    ) {
        onReady()
    }

    /** 仅主动 cancel 等待中缓存；与最后一次 [cancelThen] 为覆盖语义 */
    private val afterCancel = ConcurrentHashMap<Long, () -> Unit>()

    /**
     * 登记「待 cancel 收敛后」要执行的 lambda，并立即下发内部 [VDACommandService.requestVdaInternalCancelOrder]。
     * 若 [SeerCancelOrderAwaitCoordinator.isAwaiting] 为 true 表示已在等待中，仅覆盖后续，**勿重复下发**。
     */
    fun cancelThen(robotId: Long, reason: String, onReady: () -> Unit) {
        if (!Vda5050Env.isSeerVendorRobot(robotId)) {
            onReady()
            return
        }
        // The lambda is stored before the awaiting check, so a repeated call during a wait
        // replaces the earlier follow-up instead of adding a second one.
        afterCancel[robotId] = onReady
        if (SeerCancelOrderAwaitCoordinator.isAwaiting(robotId)) {
            VDACommandService.log(robotId, "SeerStaleOrder", "已在等待 cancel，更新后续（$reason）")
            return
        }
        // Without an LSM entry no cancel can be sent, so the lambda just stored is removed and the
        // follow-up is dropped without running.
        if (RobotLsmService.get(robotId) == null) {
            VDACommandService.log(robotId, "SeerStaleOrder", "无 LSM，无法下发 cancelOrder，放弃后续（$reason）")
            afterCancel.remove(robotId)
            return
        }
        VDACommandService.log(robotId, "SeerStaleOrder", "内部 cancelOrder（$reason）")
        VDACommandService.requestVdaInternalCancelOrder(robotId, reason = reason)
    }

    internal fun abandonAfterCancel(robotId: Long, why: String) {
        val dropped = afterCancel.remove(robotId)
        if (dropped != null) {
            VDACommandService.log(robotId, "SeerStaleOrder", "放弃 cancel 后续（$why）")
        }
    }

    /**
     * Removing and returning the lambda is one map operation, so each stored follow-up is handed
     * out at most once, even when calls run concurrently.
     */
    internal fun consumeAfterCancel(robotId: Long): (() -> Unit)? = afterCancel.remove(robotId)
}
