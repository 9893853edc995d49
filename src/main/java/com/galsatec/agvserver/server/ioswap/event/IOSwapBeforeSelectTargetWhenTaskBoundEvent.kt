/*
 * Immutable event value holding only one SmartAgv2403 robot, with data-class equality and copy.
 */
package com.galsatec.agvserver.server.ioswap.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class IOSwapBeforeSelectTargetWhenTaskBoundEvent(val robot: SmartAgv2403)
