/*
 * Bundles a robot, a scene id and a parkable request; all three fields are read-only.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.outerplanner.ParkableRequest
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeOuterParkableRequestEvent(val robot: SmartAgv2403, val sceneId:Long, val request: ParkableRequest) {
}
