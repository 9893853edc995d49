/*
 * Carries the robot about to stop charging, plus a cancel flag.
 */
package com.galsatec.agvserver.server.autocharging

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeEndChargingEvent(val robot:SmartAgv2403, @Volatile var cancelled:Boolean=false)
