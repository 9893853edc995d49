/*
 * Event data pairing a robot with the cancel flag that ICancelable requires.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeAlertPoseInvalidEvent(
    val robot: SmartAgv2403,
    override var cancelled: Boolean = false
) : ICancelable
