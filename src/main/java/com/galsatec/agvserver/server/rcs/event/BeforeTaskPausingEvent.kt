/*
 * Wraps one SmartAgv2403; data-class equality and hashCode follow that robot alone.
 */
package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeTaskPausingEvent(val robot: SmartAgv2403)
