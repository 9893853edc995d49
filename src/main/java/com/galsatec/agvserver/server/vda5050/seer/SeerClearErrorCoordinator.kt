package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.Vda5050Env

/**
 * Seer error-reset 的 VDA 侧钩子：经 [SeerStaleUplinkOrderGate.cancelThen] 先取消当前运单，
 * 完成后再下发 clearErrors。
 */
object SeerClearErrorCoordinator {

    /**
     * Default reason text, used only for logging.
     */
    const val REASON = "error-reset→cancelOrder→clearErrors"

    /**
     * 先 cancelOrder，收敛后下发 clearErrors 即时动作；[reason] 仅用于日志诊断。
     */
    fun request(robotId: Long, reason: String = REASON) {
        // 非 SEER 车直接忽略
        if (!Vda5050Env.isSeerVendorRobot(robotId)) return
        VDACommandService.log(
            robotId,
            "SeerClearError",
            reason,
        )
        // clearErrors goes out only after the cancel has settled, so it cannot race the order
        // being cancelled.
        SeerStaleUplinkOrderGate.cancelThen(robotId, reason) {
            VDACommandService.publishClearErrorsInstant(robotId)
        }
    }
}
