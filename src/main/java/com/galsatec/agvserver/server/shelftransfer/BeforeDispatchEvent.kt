/*
 * Wraps a robot with a mutable handled flag that defaults to false.
 */
package com.galsatec.agvserver.server.shelftransfer

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeDispatchEvent(val robot: SmartAgv2403, var handled: Boolean = false) {
}
