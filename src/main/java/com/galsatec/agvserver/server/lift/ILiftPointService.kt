/*
 * Declares lookups for binding robots to lifts and for finding a lift's configuration and its
 * door, wait and exit points. Robot queries take a scene ID, and getBySceneID lists the lift
 * points that link two scenes.
 */
package com.galsatec.agvserver.server.lift

import com.galsatec.agvserver.server.rcs.model.PointModel

interface ILiftPointService {
    // 是否已绑定电梯
    fun hasBoundLift(robotId: Long, sceneId: Long): Boolean

    // 获取已绑定的电梯
    fun getBoundLift(robotId: Long, sceneId: Long): LiftPoint?

    // 尝试绑定电梯
    fun tryBindLift(robotId: Long, sceneId: Long): LiftPoint?

    // 根据电梯编号查询电梯配置
    fun getLiftConfig(liftNo: Int, sceneId: Long): LiftPoint?

    // 查询电梯门口点位
    fun getLiftPoint(robotId: Long, sceneId: Long): PointModel?

    // 查询等待点位
    fun getWaitPoint(robotId: Long, sceneId: Long): PointModel?

    // 查询出口点位
    fun getExitPoint(robotId: Long, sceneId: Long): PointModel?

    // 根据点位ID检查是否为电梯点
    fun isLiftPoint(pointId: Long): Boolean

    // 根据起止场景ID获取LiftPoint
    fun getBySceneID(fromSceneId: Long, toSceneId: Long): List<LiftPoint>
}
