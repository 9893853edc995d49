/*
 * Data class holding a SmartAgv2403 robot and IRcsCmd; equality compares both.
 */
package com.galsatec.agvserver.server.movingtimeout

import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class AfterRotateTimeoutEvent(val robot:SmartAgv2403,val cmd: IRcsCmd)
