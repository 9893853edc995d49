/*
 * Carries one SmartAgv2403; copy() can swap the robot while leaving the original unchanged.
 */
package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class GoAroundEventLoop(val robot: SmartAgv2403)
