/*
 * Breaks ties from previous by comparing rule.height2 of each box's destination height in
 * ascending order; when both mapped values are equal it returns 0 and leaves the order to the
 * caller's sort.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.staticrules.rules.Rule56SortPuttingOrderAtIOZone

class IOSwapOrderExecutorSortPuttingBoxListThenBy2<T>(
    private val previous: Comparator<T>,
    private val rule: Rule56SortPuttingOrderAtIOZone
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(
            rule.height2((a as IOSwapBox).dstheight),
            rule.height2((b as IOSwapBox).dstheight)
        )
    }
}
