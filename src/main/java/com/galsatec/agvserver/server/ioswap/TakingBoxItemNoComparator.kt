package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.staticrules.rules.Rule56SortPuttingOrderAtIOZone

// Breaks ties of the previous comparator by the rule's weighting of the item number.
class TakingBoxItemNoComparator(
    private val previous: Comparator<IOSwapBox>,
    private val rule: Rule56SortPuttingOrderAtIOZone
) : Comparator<IOSwapBox> {
    /**
     * The item number is consulted only when the previous comparator returns zero.
     */
    override fun compare(a: IOSwapBox, b: IOSwapBox): Int {
        val r = previous.compare(a, b)
        return if (r != 0) r
        else {
            // The rule maps each item number to a comparable key, which decides which item number
            // comes first.
            val aInoId = rule.itemno(a.itemno)
            val bInoId = rule.itemno(b.itemno)
            aInoId.compareTo(bInoId)
        }
    }
}
