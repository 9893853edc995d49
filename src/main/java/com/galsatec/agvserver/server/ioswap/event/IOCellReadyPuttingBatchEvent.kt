/*
 * Carries a shelf name and a list of cell numbers.
 */
package com.galsatec.agvserver.server.ioswap.event

class IOCellReadyPuttingBatchEvent {
    var shelfname: String? = null
    /**
     * Starts empty, not null.
     */
    var celllist : List<Int> = listOf()

    override fun toString(): String {
        return "IOCellReadyPuttingBatchEvent(shelfname=$shelfname, celllist=$celllist)"
    }


}
