/*
 * Same mutable shape as AfterNotifyPuttingDoneEvent: ids default to 0 and boxcode to null.
 */
package com.galsatec.agvserver.server.event

data class AfterNotifyTakingDoneEvent(
    var robotId: Long = 0,
    var taskId: Long = 0,

    var itemId: Long = 0,
    var boxcode: String? = null
){
}
