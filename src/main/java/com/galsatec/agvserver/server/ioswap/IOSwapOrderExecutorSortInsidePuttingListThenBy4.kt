/*
 * Breaks ties from previous by ascending itemno, using compareValues, which places a null before
 * any non-null value.
 */
package com.galsatec.agvserver.server.ioswap

class IOSwapOrderExecutorSortInsidePuttingListThenBy4<T>(
    private val previous: Comparator<T>
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues((a as IOSwapBox).itemno, (b as IOSwapBox).itemno)
    }

}
