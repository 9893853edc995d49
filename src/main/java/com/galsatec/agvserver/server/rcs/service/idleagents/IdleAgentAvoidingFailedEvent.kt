/*
 * Carries the sender agent, the root agent and the AvoidRequestV2 involved when an idle agent's
 * avoidance fails.
 */
package com.galsatec.agvserver.server.rcs.service.idleagents

import com.galsatec.agvserver.server.rcs.collision.AvoidRequestV2
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class IdleAgentAvoidingFailedEvent(val sender: SmartAgv2403, val root: SmartAgv2403, val request: AvoidRequestV2) {
}
