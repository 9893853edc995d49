/*
 * Immutable holder for one SmartAgv2403, with generated equals, hashCode, toString and copy.
 */
package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class DefaultEventLoop(val robot: SmartAgv2403)
