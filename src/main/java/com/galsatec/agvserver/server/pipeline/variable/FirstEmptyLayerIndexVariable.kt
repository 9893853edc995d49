/*
 * Exposes, as a pipeline variable, the robot's first empty layer index, computed by
 * Common.firstEmptyLayerIndex at each evaluation.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object FirstEmptyLayerIndexVariable : IVariable {
	override fun name() = "首个空背篓下标"
	override fun code() = "FirstEmptyLayerIndex"
	override fun eval(robot: SmartAgv2403) = Common.firstEmptyLayerIndex(robot)
}
