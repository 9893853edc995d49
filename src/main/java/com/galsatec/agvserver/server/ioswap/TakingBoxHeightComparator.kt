package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.staticrules.rules.Rule56SortPuttingOrderAtIOZone

// Breaks ties of the previous comparator by the rule's weighting of the source height.
class TakingBoxHeightComparator(
    private val previous: Comparator<IOSwapBox>,
    private val rule: Rule56SortPuttingOrderAtIOZone
) : Comparator<IOSwapBox> {
    /**
     * The source height is consulted only when the previous comparator returns zero.
     */
    override fun compare(a: IOSwapBox, b: IOSwapBox): Int {
        val r = previous.compare(a, b)
        return if (r != 0) r
        else {
            // The rule maps each raw height to a comparable key, so the ordering follows the rule
            // rather than the raw height.
            val aH = rule.height2(a.srcheight)
            val bH = rule.height2(b.srcheight)
            aH.compareTo(bH)
        }
    }
}
