/*
 * Holds a robot with a replaceable task list and an optional chosen task, which defaults to null.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeFilteringTaskList2Event(val robot: SmartAgv2403, var billlist: List<TaskInfo>,
                                        var selectedbill:TaskInfo?=null) {
    /**
     * True once selectedbill has been set to a task.
     */
    fun selected():Boolean{
        return selectedbill!=null
    }
}
