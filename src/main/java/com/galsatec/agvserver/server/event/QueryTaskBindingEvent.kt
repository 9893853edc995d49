/*
 * Robot event whose mutable cancelled flag also takes part in equality.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class QueryTaskBindingEvent(
    val robot: SmartAgv2403,
    var cancelled: Boolean = false,
)
