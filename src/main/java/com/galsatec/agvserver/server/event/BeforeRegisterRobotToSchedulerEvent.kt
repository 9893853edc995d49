/*
 * Wraps a single SmartAgv2403 robot as an event value.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeRegisterRobotToSchedulerEvent(
    val robot: SmartAgv2403
)
