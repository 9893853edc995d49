/*
 * Turns an IBOX delivery timeout into a planning error entry that carries the optional error
 * message.
 */
package com.galsatec.agvserver.server.alertcenter.planning

/**
 * IBOX 投递超时事件。
 */
data class IBOXDeliveryTimeoutEvent(
    val robotid: Long,
    val taskid: Long,
    val boxcode: String,
    val ready: Boolean,
    val errmsg: String? = null,
) {
    /**
     * The key joins taskid and boxcode with a colon, so task 7 with box A1 gives 7:A1.
     */
    fun toError(): ErrorEntryState =
        ErrorEntryState(
            error = PlanningErrors.IBOXDeliveryTimeout,
            key = "$taskid:$boxcode",
            msg = errmsg,
        )
}
