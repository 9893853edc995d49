/*
 * Holds the context of a successful plan: the robot, its start position, the goal, the path list
 * and the obstacle event.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.realsta.AStarResult
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent

/**
 * planresult and cancelled are var, so they can be set after construction; cancelled starts false
 * and planresult starts null.
 */
data class BeforePlanningSuccessEvent(
    val robot : SmartAgv2403,
    val position : PointModel,
    val goal : PointModel,
    val pathlist : List<PathModel>,
    val obstaclesEvent: BeforeCollectingObstaclesEvent,
    var planresult:AStarResult?=null,
    var cancelled:Boolean=false,
)
