/*
 * Registers event-bus hooks that route uplink RCS commands and pre-cancel events to Hik-specific
 * handlers. Each RcsCmdMsg goes in order through the move, lift, lift-revolve, rotate and
 * init-position handlers, while cancel events go straight to HikCancelCommandHandler.
 */
package com.galsatec.agvserver.server.vda5050.hik

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.event.BeforeVdaCancelOrderEvent

/**
 * 海康 VDA 扩展指令入口。
 *
 * 监听上位常规指令，交给各 handler 转换成海康指令。
 * 此处只保留 hook 分发；具体指令处理逻辑下沉到独立 handler。
 */
object HikVdaHooks {

    fun registerHooks() {
        EventBusService.hook(RcsCmdMsg::class, ::onRcsCmd)
        EventBusService.hook(BeforeVdaCancelOrderEvent::class, HikCancelCommandHandler::onCancelOrder)
    }

    /**
     * 监听上位常规的指令，拆解出move,lift,rotate等并且转换成海康独有指令并下发
     */
    private fun onRcsCmd(msg: RcsCmdMsg) {
        // An exception from any handler skips the handlers after it for that message and is only
        // logged, not rethrown.
        try {
            HikMoveCommandHandler.onRcsCmd(msg)
            HikLiftCommandHandler.onRcsCmd(msg)
            HikLiftRevolveCommandHandler.onRcsCmd(msg)
            HikRotateCommandHandler.onRcsCmd(msg)
            HikInitPositionCommandHandler.onRcsCmd(msg)
        } catch (e: Exception) {
            VDACommandService.log(msg.robotId, "HikVdaHooks", "处理海康指令异常：" + e.message)
        }
    }

}
