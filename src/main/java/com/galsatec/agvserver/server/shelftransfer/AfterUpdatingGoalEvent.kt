/*
 * Immutable data class bundling a robot, its TaskTransfer, a position, source and destination
 * scenes, moving state and policy, plus a nullable goal point that consumers must be ready to find
 * absent.
 */
package com.galsatec.agvserver.server.shelftransfer

import com.galsatec.agvserver.server.domain.TaskTransfer
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.shelftransfer.movingrules.MovingPolicy
import com.galsatec.agvserver.server.shelftransfer.movingrules.MovingState

data class AfterUpdatingGoalEvent(
    val robot: SmartAgv2403,
    val transfer: TaskTransfer,
    val position: PointModel,
    val srcScene: SceneModel,
    val dstScene: SceneModel,
    val state: MovingState,
    val policy: MovingPolicy,
    val goal: PointModel?) {
}
