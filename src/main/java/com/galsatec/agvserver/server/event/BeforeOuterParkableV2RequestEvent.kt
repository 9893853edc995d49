/*
 * Bundles a robot, scene id and ParkableV2Request into one immutable event value compared by all
 * three fields.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.outerplanner.ParkableV2Request
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeOuterParkableV2RequestEvent(
    val robot:SmartAgv2403,//背后的属性
    val sceneId:Long,
    val request:ParkableV2Request,
)
