/*
 * Orders IOSwapBox elements by ascending itemid; other element types throw on the cast.
 */
package com.galsatec.agvserver.server.ioswap

class NextActionItemIdComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as IOSwapBox).itemid, (b as IOSwapBox).itemid)
    }
}
