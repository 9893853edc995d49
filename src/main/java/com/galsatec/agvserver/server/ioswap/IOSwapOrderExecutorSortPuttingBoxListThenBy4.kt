/*
 * Breaks ties from previous by the rule's itemid mapping of each box's itemid, ascending; equal
 * mapped ids return 0, so a stable sort keeps such boxes in their input order.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.staticrules.rules.Rule56SortPuttingOrderAtIOZone

class IOSwapOrderExecutorSortPuttingBoxListThenBy4<T>(
    private val previous: Comparator<T>,
    private val rule: Rule56SortPuttingOrderAtIOZone
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(
            rule.itemid((a as IOSwapBox).itemid),
            rule.itemid((b as IOSwapBox).itemid)
        )
    }
}
