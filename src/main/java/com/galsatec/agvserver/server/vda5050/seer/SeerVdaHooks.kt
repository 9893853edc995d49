/*
 * Routes RCS commands and pre-cancel events to SEER handlers through the event bus, and nothing is
 * routed until registerHooks has been called. An RcsCmdMsg is handled only for robots that
 * Vda5050Env flags as SEER, and is then passed to the move, rotate and lift-revolve handlers in
 * turn.
 */
package com.galsatec.agvserver.server.vda5050.seer

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.Vda5050Env
import com.galsatec.agvserver.server.vda5050.event.BeforeVdaCancelOrderEvent

object SeerVdaHooks {

    fun registerHooks() {
        EventBusService.hook(RcsCmdMsg::class) { onRcsCmd(it) }
        EventBusService.hook(BeforeVdaCancelOrderEvent::class) { SeerCancelCommandHandler.onCancelOrder(it) }
    }

    private fun onRcsCmd(msg: RcsCmdMsg) {
        if (!Vda5050Env.isSeerVendorRobot(msg.robotId)) return
        try {
            // All three handlers share one try, so an exception in one skips the handlers after it
            // and is only logged.
            SeerMoveCommandHandler.onRcsCmd(msg)
            SeerRotateCommandHandler.onRcsCmd(msg)
            SeerLiftRevolveCommandHandler.onRcsCmd(msg)
        } catch (e: Exception) {
            // 处理器异常记录日志
            VDACommandService.log(msg.robotId, "SeerVdaHooks", "处理SEER指令异常：${e.message}")
        }
    }
}
