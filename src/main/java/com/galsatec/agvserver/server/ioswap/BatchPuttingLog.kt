/*
 * Records one batch-putting request for a shelf, robot and task, with the cell list it was
 * answered with and Helpers.nanos timestamps.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.common.Helpers

data class BatchPuttingLog(
    val shelf: String?, val robotid: Long, val taskid: Long,
    val requesttime: Long = Helpers.nanos(),
    @Volatile var responsetime: Long = 0,
    @Volatile var celllist: List<Int> = listOf()
) {
    fun respond(cells: List<Int>) {
        celllist = cells
        responsetime = Helpers.nanos()
    }

    /**
     * An unanswered log keeps responsetime 0, so this stays false while requesttime is above zero.
     */
    fun ended(): Boolean {
        return responsetime >= requesttime
    }
}
