/*
 * Reports a failed path plan for a robot toward a goal, together with the obstacle-collection
 * event that was involved.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.realsta.AStarResult
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent

/**
 * Only planresult and handled are var, starting as null and false, so a receiver can fill them in
 * after construction.
 */
data class AfterPlanningFailedEvent (
    val robot: SmartAgv2403, //机器人实例
    val goal: PointModel, //目标坐标
    val obstaclesEvent: BeforeCollectingObstaclesEvent,
    var planresult: AStarResult? = null, //Astar扩展包规划时，planresult存储规划的结果。
    var handled: Boolean = false,
)
