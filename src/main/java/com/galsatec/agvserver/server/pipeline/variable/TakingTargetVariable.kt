/*
 * Exposes the robot's taking target, read from Common.getTakingTarget each time the pipeline
 * evaluates it.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object TakingTargetVariable : IVariable {
	override fun name() = "取货目标"
	override fun code() = "TakingTarget"
	override fun eval(robot: SmartAgv2403) = Common.getTakingTarget(robot)
}
