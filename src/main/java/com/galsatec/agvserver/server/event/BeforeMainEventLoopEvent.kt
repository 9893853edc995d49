/*
 * Carries only the robot and has no mutable fields for returning results.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeMainEventLoopEvent(val robot:SmartAgv2403) {
}
