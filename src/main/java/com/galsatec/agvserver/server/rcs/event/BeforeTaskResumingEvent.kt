/*
 * Holds a single SmartAgv2403; two instances are equal exactly when their robots are equal.
 */
package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeTaskResumingEvent(val robot: SmartAgv2403)
