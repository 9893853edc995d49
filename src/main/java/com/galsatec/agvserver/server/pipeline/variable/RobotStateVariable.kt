/*
 * Exposes the robot state as a StateModel, built from a clone of the live state taken at
 * evaluation time together with the scene model.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.pipeline.model.StateModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object RobotStateVariable : IVariable {
	override fun name() = "AGV状态"
	override fun code() = "RobotState"
	override fun eval(robot: SmartAgv2403): Any {
		val scene = robot.scenemodel()
		val state = robot.robotstate().clone()
		return StateModel.of(scene, state)
	}
}
