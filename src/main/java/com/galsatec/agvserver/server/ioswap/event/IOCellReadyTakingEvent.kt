/*
 * Holds a nullable cell alias and box code, printed together by toString.
 */
package com.galsatec.agvserver.server.ioswap.event

class IOCellReadyTakingEvent {
    var cellalias: String? = null
    var boxcode: String? = null

    override fun toString(): String {
        return "IOCellReadyTakingEvent(cellalias=$cellalias, boxcode=$boxcode)"
    }
}
