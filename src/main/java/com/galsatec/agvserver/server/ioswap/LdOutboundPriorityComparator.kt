/*
 * Orders TaskInfo elements by ascending priority; any other element type makes the cast throw.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.domain.TaskInfo

internal class LdOutboundPriorityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as TaskInfo).priority, (b as TaskInfo).priority)
    }
}
