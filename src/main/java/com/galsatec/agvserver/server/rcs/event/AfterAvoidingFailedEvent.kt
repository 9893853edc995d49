/*
 * Pairs the robot that sent an event with the avoid request whose avoiding attempt failed.
 */
package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.collision.AvoidRequestV2
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class AfterAvoidingFailedEvent(
    val sender: SmartAgv2403,
    val avoidrequest: AvoidRequestV2,
)
