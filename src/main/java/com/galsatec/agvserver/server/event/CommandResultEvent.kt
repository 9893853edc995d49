/*
 * Result event for one robot command operation.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.model.TaskStateFlag

data class CommandResultEvent(
    val robotid: Long,
    val taskid: Long,
    val opno: Long,
    val flag: TaskStateFlag
) {
    /**
     * Declared outside the constructor, so equals, hashCode and toString ignore errcode and
     * errmsg.
     */
    var errcode: Int = 0
    var errmsg: String? = null
}
