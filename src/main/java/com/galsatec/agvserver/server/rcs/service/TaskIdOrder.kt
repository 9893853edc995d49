/*
 * Orders tasks by ascending taskId alone, without any tie-breaker chained after it.
 */
package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.domain.TaskInfo

class TaskIdOrder : Comparator<TaskInfo> {
    override fun compare(a: TaskInfo, b: TaskInfo): Int {
        return compareValues(a.taskId, b.taskId)
    }
}
