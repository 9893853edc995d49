package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 *
 * @param robot SmartAgv2403 当前机器人对象
 * @param oldScene SceneModel 旧场景
 * @param newScene SceneModel 新场景
 * 场景变更时复位机器人状态事件
 */
data class BeforeResetRobotStateWhenSceneChangedEvent(
    val robot:SmartAgv2403,
    val oldScene:SceneModel,
    val newScene:SceneModel,
    var cancelled:Boolean=false)
