/*
 * Immutable event pairing a robot's start and goal points with a passing point and a merged path.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.schedule.MergedPath
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class AfterPlanningPassingPointEvent(
    val robot: SmartAgv2403, //机器人实例
    val position: PointModel, //开始坐标
    val goal: PointModel, //目标坐标
    val passingpath: MergedPath,
    val passingpoint: PointModel,
)
