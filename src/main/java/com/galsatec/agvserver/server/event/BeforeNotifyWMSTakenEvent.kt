/*
 * Same fields as the WCS variant: a taken box plus a cancelled flag defaulting to false.
 */
package com.galsatec.agvserver.server.event

data class BeforeNotifyWMSTakenEvent(
        val robotid: Long,
        val taskid: Long,
        val itemid: Long,
        val boxcode: String,
        val cellid: Long,
        var cancelled: Boolean = false
)
