/*
 * Carries a robot, a task and the old and new scenes, with a mutable cancelled flag that starts
 * false; unlike BeforeChasRotateEvent, it does not implement ICancelable.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeCancellingTaskWhenSceneChangedEvent(
    val robot: SmartAgv2403,
    val task: TaskInfo,
    val oldScene: SceneModel,
    val newScene: SceneModel,
    var cancelled: Boolean = false
) {

}
