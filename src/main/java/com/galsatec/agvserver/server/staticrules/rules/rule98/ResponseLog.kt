/*
 * Records a response for a robot, task and item, stamped with the time it was created.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

import com.galsatec.common.Helpers

data class ResponseLog(
    val robotId: Long,
    val taskId: Long,
    val itemId: Long,
    val timeNanos: Long = Helpers.nanos()
)
