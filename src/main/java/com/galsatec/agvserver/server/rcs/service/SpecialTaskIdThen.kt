/*
 * Works like AfterLoopTaskIdThen: a nonzero result from the wrapped comparator is returned as is,
 * and only a zero reaches taskId.
 */
package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.domain.TaskInfo

// 前一比较结果相同时，按taskid升序排列
class SpecialTaskIdThen(private val previous: Comparator<TaskInfo>) : Comparator<TaskInfo> {
    override fun compare(a: TaskInfo, b: TaskInfo): Int {
        return previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.taskId, b.taskId)
    }
}
