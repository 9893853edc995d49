package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 消防警报
 *
 * @property robot Robot
 */
data class FireAlarmEventLoop(
    val robot: SmartAgv2403
)
