/*
 * Wraps another task comparator: its nonzero result is kept, and only a tie falls through to
 * ascending priority.
 */
package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.domain.TaskInfo

class AfterLoopPriorityThen(private val previous: Comparator<TaskInfo>) : Comparator<TaskInfo> {
    override fun compare(a: TaskInfo, b: TaskInfo): Int {
        return previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.priority, b.priority)
    }
}
