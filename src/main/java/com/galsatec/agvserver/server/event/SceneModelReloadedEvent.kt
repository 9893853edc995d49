package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.rcs.model.SceneModel

/**
 * 当一个场景模型变更，就是通过了 load 流程后
 *
 * @property model SceneModel
 */
data class SceneModelReloadedEvent(
    val model: SceneModel
)
