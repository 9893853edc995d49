/*
 * Chains after a previous comparator: a non-zero result from it wins; on 0, tasks are ordered by
 * ascending taskId.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.domain.TaskInfo

internal class LdOutboundTaskIdThenComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        return if (cmp != 0) cmp else compareValues((a as TaskInfo).taskId, (b as TaskInfo).taskId)
    }
}
