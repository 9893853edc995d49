/*
 * Holds a task id, default zero, and newboxlist, default empty.
 */
package com.galsatec.agvserver.server.ioswap.event

class IOSwapAppendBoxEvent {
    var taskid: Long = 0
    var newboxlist: List<String> = listOf()
}
