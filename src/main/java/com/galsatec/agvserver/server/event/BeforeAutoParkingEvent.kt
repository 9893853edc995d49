package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * AGV进入自动停车流程之前触发的事件。
 * 用户监听此事件可以取消该流程。
 */
data class BeforeAutoParkingEvent(val robot: SmartAgv2403, @Volatile var cancelled:Boolean=false)
