/*
 * Immutable event value pairing a SmartAgv2403 robot with one IRcsCmd command.
 */
package com.galsatec.agvserver.server.movingtimeout

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class AfterMovingTimeoutEvent(val robot:SmartAgv2403, val cmd:IRcsCmd)
