/*
 * Immutable event payload holding only the SmartAgv2403 robot it concerns.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class AfterRobotOfflineEvent(
        val robot: SmartAgv2403
)
