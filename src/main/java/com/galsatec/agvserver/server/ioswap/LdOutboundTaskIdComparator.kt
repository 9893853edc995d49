/*
 * Tie-breaker that uses the previous comparator's result unless it is 0, then orders by ascending
 * taskId if sort_by_taskid is set.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.staticrules.rules.Rule41LDOutboundMerge

internal class LdOutboundTaskIdComparator<T>(
    private val previous: Comparator<T>,
    private val rule: Rule41LDOutboundMerge.RuleItem
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        // With the flag off, both keys are 0L, so a tie from previous stays 0.
        return if (cmp != 0) cmp else
            compareValues(
                if (rule.sort_by_taskid) (a as TaskInfo).taskId else 0L,
                if (rule.sort_by_taskid) (b as TaskInfo).taskId else 0L
            )
    }
}
