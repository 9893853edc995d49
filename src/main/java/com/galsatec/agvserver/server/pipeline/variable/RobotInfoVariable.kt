/*
 * Exposes the robot's info, returning a fresh copy() at every evaluation.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object RobotInfoVariable : IVariable {
	override fun name() = "AGV"
	override fun code() = "RobotInfo"
	override fun eval(robot: SmartAgv2403) = robot.info.copy()
}
