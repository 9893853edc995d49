/*
 * Pairs a robot state with the map point worked out from it.
 */
package com.galsatec.agvserver.server.pipeline.model

import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel

/** 实时状态快照：在 [RobotState] 基础上叠加反算出的地图坐标 [position]. */
data class StateModel(
    var state: RobotState? = null,
    var position: PointModel? = null,
) {
    companion object {
        fun of(scene: SceneModel, state: RobotState): StateModel {
            // The point is found from the robot's X/Y position and chassis orientation through the
            // scene's pointOfHeading.
            val point = scene.pointOfHeading(state.posX, state.posY, state.chasOrientation)
            return StateModel(state = state, position = point)
        }
    }
}
