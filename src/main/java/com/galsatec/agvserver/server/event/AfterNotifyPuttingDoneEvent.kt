/*
 * Robot, task and item ids default to 0 and boxcode to null, so a no-argument constructor exists.
 */
package com.galsatec.agvserver.server.event

data class AfterNotifyPuttingDoneEvent(
    var robotId: Long = 0,
    var taskId: Long = 0,

    var itemId: Long = 0,
    var boxcode: String? = null
){
}
