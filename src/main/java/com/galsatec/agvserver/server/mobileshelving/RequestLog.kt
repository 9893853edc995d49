/*
 * Records a robot's request on a road, timestamped when it is created.
 */
package com.galsatec.agvserver.server.mobileshelving

import com.galsatec.common.Helpers

data class RequestLog(
    val robotid: Long,
    val road: Int,
    val action: ActionCode = ActionCode.unknown,
    val timenanos: Long = Helpers.nanos()
)
