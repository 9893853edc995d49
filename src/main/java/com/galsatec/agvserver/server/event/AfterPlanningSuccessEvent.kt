/*
 * Records a successful plan: the robot, its start and goal points, the planned path list and the
 * obstacle-collection event.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.realsta.AStarResult
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent

/**
 * Only planresult is var and defaults to null, so it can be set after the event is built; all
 * other fields are fixed.
 */
data class AfterPlanningSuccessEvent(
    val robot: SmartAgv2403, //机器人实例
    val position: PointModel, //开始坐标
    val goal: PointModel, //目标坐标
    val pathlist: List<PathModel>, //AB点规划路线
    val obstaclesEvent: BeforeCollectingObstaclesEvent,
    var planresult: AStarResult? = null, //Astar扩展包规划时，planresult存储规划的结果。
)
