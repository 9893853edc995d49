/*
 * Orders tasks by ascending priority alone, so tasks with equal priority compare as zero.
 */
package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.domain.TaskInfo

class PriorityOrder : Comparator<TaskInfo> {
    override fun compare(a: TaskInfo, b: TaskInfo): Int {
        return compareValues(a.priority, b.priority)
    }
}
