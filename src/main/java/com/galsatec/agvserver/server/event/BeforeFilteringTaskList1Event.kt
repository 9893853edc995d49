package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 订单 事件：订单列表过滤第一次
 */
data class BeforeFilteringTaskList1Event (
    /**
     *  此次调度的车辆对象
     */
    val robot : SmartAgv2403,
    /**
     * 最初符合条件的订单列表
     */
    var billlist : List<TaskInfo>
){

}
