/*
 * Bundles a robot, scene id and PlanningRequest into one immutable event value compared by all
 * three fields.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.outerplanner.PlanningRequest
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeOuterPlanningRequestEvent(
    val robot:SmartAgv2403,//背后的属性
    val sceneId:Long,
    val request:PlanningRequest,
)
