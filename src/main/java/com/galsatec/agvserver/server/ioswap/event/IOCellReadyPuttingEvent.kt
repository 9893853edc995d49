/*
 * Carries a cell alias and a box code, both nullable and unset by default.
 */
package com.galsatec.agvserver.server.ioswap.event

class IOCellReadyPuttingEvent {
    var cellalias: String? = null
    var boxcode: String? = null

    override fun toString(): String {
        return "IOCellReadyPuttingEvent(cellalias=$cellalias, boxcode=$boxcode)"
    }
}
