/*
 * Pairs a SmartAgv2403 with a String cause; equality compares both robot and cause.
 */
package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class TaskFailedEvent(val robot: SmartAgv2403, val cause: String)
