/*
 * Every element must be a TaskInfo, because each one is cast before its priority is read; anything
 * else throws ClassCastException.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.domain.TaskInfo

// 按 priority 升序
internal class QueryAdjustPriorityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as TaskInfo).priority, (b as TaskInfo).priority)
    }
}
