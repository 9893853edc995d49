/*
 * Orders boxes by ascending item id, using that id's natural ordering.
 */
package com.galsatec.agvserver.server.ioswap

class AppendBoxItemIdComparator : Comparator<IOSwapBox> {
    override fun compare(a: IOSwapBox, b: IOSwapBox): Int {
        return a.itemid.compareTo(b.itemid)
    }
}
