/*
 * Wraps an avoid request a robot is about to send to its blocker. A handler can set cancelled,
 * which starts false.
 */
package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.collision.AvoidRequestV2
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeSendingAvoidRequestEvent(
    val robot: SmartAgv2403,
    val blocker: SmartAgv2403,
    val request: AvoidRequestV2,
    var cancelled: Boolean = false,
)
