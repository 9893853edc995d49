package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * AGV申请区域前触发的事件，允许修改AGV的申请优先级。
 *
 */
data class BeforeApplyZonePriorityEvent(val robot: SmartAgv2403, var priority:Int)
