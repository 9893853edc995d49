/*
 * Plain mutable holder of one task id, which is 0 until assigned.
 */
package com.galsatec.agvserver.server.ioswap.event

class IOSwapCompleteOrderEvent {
    var taskid: Long = 0
}
