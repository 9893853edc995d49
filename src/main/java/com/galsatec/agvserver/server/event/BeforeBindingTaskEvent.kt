package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 任务绑定到AGV前触发的事件。
 * 用户监听此事件可以取消该绑定。
 */
data class BeforeBindingTaskEvent(val robot:SmartAgv2403, val newtask: TaskInfo, var cancelled: Boolean=false, var reason:String?=null)
