package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.domain.RobotInfo

/**
 * 当机器人信息重新加载后
 * */
data class AfterRobotInfoReloadEvent(
        val info: RobotInfo
)
