/*
 * Sends each RcsCmdMsg from the event bus to the Zhiqian move, rotate and lift/revolve handlers,
 * but only for robots that Vda5050Env identifies as Zhiqian. No message reaches onRcsCmd until
 * registerHooks has been called.
 */
package com.galsatec.agvserver.server.vda5050.zhiqian

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.model.RcsCmdMsg
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.agvserver.server.vda5050.Vda5050Env

/**
 * 注册 RcsCmdMsg hook：智千车型的指令交给移动、旋转、举升/旋升处理器。
 */
object ZhiqianVdaHooks {

    fun registerHooks() {
        EventBusService.hook(RcsCmdMsg::class, ::onRcsCmd)
    }

    private fun onRcsCmd(msg: RcsCmdMsg) {
        // Messages for robots of other vendors are ignored, so none of the handlers sees them.
        if (!Vda5050Env.isZhiqianVendorRobot(msg.robotId)) return
        // The handlers run in a fixed order. If one throws, the handlers after it are skipped for
        // that message, and the error is logged instead of being passed to the event bus.
        try {
            ZhiqianMoveCommandHandler.onRcsCmd(msg)
            ZhiqianRotateCommandHandler.onRcsCmd(msg)
            ZhiqianLiftRevolveCommandHandler.onRcsCmd(msg)
        } catch (e: Exception) {
            VDACommandService.log(msg.robotId, "ZhiqianVdaHooks", "处理智千指令异常：${e.message}")
        }
    }
}
