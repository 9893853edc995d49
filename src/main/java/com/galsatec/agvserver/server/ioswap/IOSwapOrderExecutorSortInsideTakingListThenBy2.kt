/*
 * Breaks ties from previous by ascending source depth, so with depths 1 and 2 the depth-1 box
 * comes first.
 */
package com.galsatec.agvserver.server.ioswap

class IOSwapOrderExecutorSortInsideTakingListThenBy2<T>(
    private val previous: Comparator<T>
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues((a as IOSwapBox).srcdepth, (b as IOSwapBox).srcdepth)
    }

}
