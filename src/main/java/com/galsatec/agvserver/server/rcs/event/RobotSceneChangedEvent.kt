/*
 * Carries a single SmartAgv2403 and nothing else; equality compares that robot alone.
 */
package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class RobotSceneChangedEvent(val robot: SmartAgv2403)
