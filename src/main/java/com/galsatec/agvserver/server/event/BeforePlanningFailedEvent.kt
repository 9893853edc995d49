/*
 * Holds the context of a failed plan: the robot, the goal it could not reach, the obstacle event
 * and an optional A* result.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.constant.GoalLevel
import com.galsatec.agvserver.server.constant.TaskPriorityCode
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.realsta.AStarResult
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent

/**
 * The optional goal, priority and goal level are var with defaults (lower priority, Default
 * level), so they can be reassigned after construction while the other fields stay fixed.
 */
data class BeforePlanningFailedEvent(
    val robot : SmartAgv2403, //机器人
    val goal : PointModel,    //规划失败的目标点
    val obstaclesEvent: BeforeCollectingObstaclesEvent,// 障碍物事件，（地图和障碍物相关）
    val planresult: AStarResult?=null,
    var optionalgoal: PointModel? = null,
    var optionalpriority:Int = TaskPriorityCode.lower.code,
    var goallevel: GoalLevel = GoalLevel.Default,
)
