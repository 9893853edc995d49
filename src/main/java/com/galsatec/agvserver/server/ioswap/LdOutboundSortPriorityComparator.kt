/*
 * Orders TaskInfo elements by ascending priority, but only when the rule's sort_by_priority flag
 * is set.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.staticrules.rules.Rule41LDOutboundMerge

internal class LdOutboundSortPriorityComparator<T>(private val rule: Rule41LDOutboundMerge.RuleItem) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // With the flag off, every pair compares as 0, so a stable sort keeps the input order.
        val aPriority = if (rule.sort_by_priority) (a as TaskInfo).priority else 0
        val bPriority = if (rule.sort_by_priority) (b as TaskInfo).priority else 0
        return compareValues(aPriority, bPriority)
    }
}
