/*
 * Immutable record pairing a robot with a task number; equality compares both fields.
 */
package com.galsatec.agvserver.server.vda5050.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeVdaStartPauseEvent(
    val robot: SmartAgv2403,
    val taskNo: Long
)
