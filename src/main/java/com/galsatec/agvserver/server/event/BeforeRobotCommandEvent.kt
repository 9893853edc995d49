package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 下发机器人指令前触发事件
 * @param robot SmartAgv2403 当前机器人对象
 * @param cmd IRcsCmd 即将下发的指令
 * 可在监听器中取消下发。
 */
data class BeforeRobotCommandEvent(
    val robot: SmartAgv2403,
    val cmd: IRcsCmd,
    var cancelled: Boolean = false,
    var reason: String? = null
)
