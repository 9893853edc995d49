/*
 * Breaks ties from previous by destination depth in descending order: depths 3 and 1 become -3 and
 * -1, so depth 3 comes first.
 */
package com.galsatec.agvserver.server.ioswap

class IOSwapOrderExecutorSortInsidePuttingListThenBy3<T>(
    private val previous: Comparator<T>
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(-(a as IOSwapBox).dstdepth, -(b as IOSwapBox).dstdepth)
    }

}
