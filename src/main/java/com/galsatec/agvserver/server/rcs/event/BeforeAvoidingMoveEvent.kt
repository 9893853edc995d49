/*
 * Describes a robot about to make an avoiding move, with its state, scene and position. Handlers
 * may write back into the two mutable fields.
 */
package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

class BeforeAvoidingMoveEvent(
    val robot: SmartAgv2403,
    val state: RobotState,
    val scene: SceneModel,
    val pos: PointModel,
) {
    var cancelled: Boolean = false;
    var nextworkingpoint: PointModel? = null;
}
