/*
 * Wraps one SmartAgv2403; equality and hashCode are derived from that robot only.
 */
package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class RobotCreatedEvent(val robot: SmartAgv2403)
