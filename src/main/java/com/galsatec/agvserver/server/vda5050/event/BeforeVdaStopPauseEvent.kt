/*
 * Immutable robot and task number record; as a data class, instances with matching fields are
 * equal.
 */
package com.galsatec.agvserver.server.vda5050.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeVdaStopPauseEvent(
    val robot: SmartAgv2403,
    val taskNo: Long
)
