/*
 * Immutable event value that pairs a robot with the single IOSwapBox it concerns.
 */
package com.galsatec.agvserver.server.ioswap.event

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class WmsNotifyFailedEvent(val robot: SmartAgv2403, val box: IOSwapBox)
