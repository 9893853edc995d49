/*
 * Holds one SmartAgv2403; generated component1() lets callers destructure out the robot.
 */
package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class UnlockingEventLoop(val robot: SmartAgv2403)
