/*
 * Primary ordering for boxes to take: each box's source height goes through the rule's height
 * function and the results are compared ascending, as the putting version does with destination
 * height.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.staticrules.rules.Rule56SortPuttingOrderAtIOZone

class IOSwapOrderExecutorSortTakingBoxListCompareBy1<T>(
    private val rule: Rule56SortPuttingOrderAtIOZone
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        a as IOSwapBox
        b as IOSwapBox
        return compareValues(rule.height(a.srcheight), rule.height(b.srcheight))
    }
}
