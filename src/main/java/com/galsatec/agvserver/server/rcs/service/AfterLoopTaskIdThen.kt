/*
 * Chains onto another task comparator so that only the ties it reports are settled by ascending
 * taskId.
 */
package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.domain.TaskInfo

class AfterLoopTaskIdThen(private val previous: Comparator<TaskInfo>) : Comparator<TaskInfo>{
    override fun compare(a: TaskInfo, b: TaskInfo): Int {
        return previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.taskId, b.taskId)
    }
}
