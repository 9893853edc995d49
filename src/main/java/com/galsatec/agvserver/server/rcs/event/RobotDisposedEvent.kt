/*
 * Holds one SmartAgv2403 reference; the generated toString includes that robot's own toString.
 */
package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class RobotDisposedEvent(val robot: SmartAgv2403)
