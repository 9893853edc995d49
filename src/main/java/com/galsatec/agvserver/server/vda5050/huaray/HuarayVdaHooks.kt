/*
 * Registers the Huaray hooks on the event bus. Each RcsCmdMsg is passed to the move, lift,
 * lift-revolve and rotate handlers in that fixed order. A BeforeVdaCancelOrderEvent goes straight
 * to the cancel handler.
 */
package com.galsatec.agvserver.server.vda5050.huaray

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.event.BeforeVdaCancelOrderEvent

/**
 * 华睿专属 VDA 指令钩子注册中心。
 *
 * <p>统一注册华睿厂商的 RCS 指令钩子和取消订单钩子。</p>
 *
 * <p>职责：将 RCS 系统指令转发给对应的华睿指令处理器；
 * 在取消订单前将事件交给华睿取消指令处理器。</p>
 */
object HuarayVdaHooks {

    /**
     * 向 [EventBusService] 注册所有华睿专属钩子。
     */
    fun registerHooks() {
        // RCS commands reach the Huaray handlers only after this has been called.
        EventBusService.hook(RcsCmdMsg::class, this::onRcsCmd)
        EventBusService.hook(BeforeVdaCancelOrderEvent::class, HuarayCancelCommandHandler::onCancelOrder)
    }

    /**
     * 汇聚处理 RCS 系统下达的各类指令，依次交给各华睿处理器。
     * 任一处理器抛出异常时记录日志，后续处理器不再执行。
     */
    private fun onRcsCmd(msg: RcsCmdMsg) {
        try {
            HuarayMoveCommandHandler.onRcsCmd(msg)
            HuarayLiftCommandHandler.onRcsCmd(msg)
            HuarayLiftRevolveCommandHandler.onRcsCmd(msg)
            HuarayRotateCommandHandler.onRcsCmd(msg)
        } catch (e: Exception) {
            // Only the exception message is logged under the robot id, and the exception is not
            // rethrown to the caller.
            VDACommandService.log(msg.robotId, "HuarayVdaHooks", "处理华睿指令异常：${e.message}")
        }
    }
}
