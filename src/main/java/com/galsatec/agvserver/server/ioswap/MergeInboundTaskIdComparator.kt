/*
 * Orders TaskInfo elements by ascending taskId, so taskId 3 sorts before 7.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.domain.TaskInfo

internal class MergeInboundTaskIdComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as TaskInfo).taskId, (b as TaskInfo).taskId)
    }
}
