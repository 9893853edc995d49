/*
 * Tie-breaker that defers to the previous comparator, and only on a tie orders tasks by
 * getDistance2OutboundBill for this robot and position, smallest first.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule41LDOutboundMerge

internal class LdOutboundDistanceThenComparator<T>(
    private val previous: Comparator<T>,
    private val rule: Rule41LDOutboundMerge.RuleItem,
    private val robot: SmartAgv2403,
    private val pos: PointModel
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        if (cmp != 0) return cmp
        // With sort_by_distance off, both keys are 0L, so ties stay 0; every element must be a
        // TaskInfo or the cast throws.
        val aDist = if (rule.sort_by_distance) IOSwapOrderExecutor.getDistance2OutboundBill(robot, pos, a as TaskInfo) else 0L
        val bDist = if (rule.sort_by_distance) IOSwapOrderExecutor.getDistance2OutboundBill(robot, pos, b as TaskInfo) else 0L
        return compareValues(aDist, bDist)
    }
}
