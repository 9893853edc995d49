package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.staticrules.rules.Rule56SortPuttingOrderAtIOZone

// Breaks ties of the previous comparator by the rule's weighting of the item id.
class TakingBoxItemIdComparator(
    private val previous: Comparator<IOSwapBox>,
    private val rule: Rule56SortPuttingOrderAtIOZone
) : Comparator<IOSwapBox> {
    /**
     * The item id is consulted only when the previous comparator returns zero.
     */
    override fun compare(a: IOSwapBox, b: IOSwapBox): Int {
        val r = previous.compare(a, b)
        return if (r != 0) r
        else {
            // The rule maps each item id to a comparable key, so the order follows the rule, not
            // the raw id.
            val aInoId = rule.itemid(a.itemid)
            val bInoId = rule.itemid(b.itemid)
            aInoId.compareTo(bInoId)
        }
    }
}
