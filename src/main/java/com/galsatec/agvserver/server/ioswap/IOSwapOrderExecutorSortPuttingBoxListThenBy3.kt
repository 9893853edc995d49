/*
 * Breaks ties from previous by the rule's itemno mapping of each box's itemno, ascending;
 * compareValues needs the mapped values to be Comparable and places nulls first.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.staticrules.rules.Rule56SortPuttingOrderAtIOZone

class IOSwapOrderExecutorSortPuttingBoxListThenBy3<T>(
    private val previous: Comparator<T>,
    private val rule: Rule56SortPuttingOrderAtIOZone
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(
            rule.itemno((a as IOSwapBox).itemno),
            rule.itemno((b as IOSwapBox).itemno)
        )
    }
}
