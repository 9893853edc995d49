package com.galsatec.agvserver.server.ioswap.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * Event carrying a robot and a mutable hit flag that starts false and can be set later.
 */
data class IOSwapQueryAdjustBillsEvent(val robot: SmartAgv2403,
                                       var hit: Boolean = false)
