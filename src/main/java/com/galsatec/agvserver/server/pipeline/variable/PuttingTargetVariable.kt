/*
 * Exposes the robot's putting target, read from Common.getPuttingTarget each time the pipeline
 * evaluates it.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object PuttingTargetVariable : IVariable {
	override fun name() = "放货目标"
	override fun code() = "PuttingTarget"
	override fun eval(robot: SmartAgv2403) = Common.getPuttingTarget(robot)
}
