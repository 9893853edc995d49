/*
 * Exposes the robot's lift box code, as returned by Common.getLiftBoxCode, as a pipeline variable
 * evaluated on demand.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object LiftBoxVariable : IVariable {
	override fun name() = "抱叉位箱码"
	override fun code() = "LiftBox"
	override fun eval(robot: SmartAgv2403) = Common.getLiftBoxCode(robot)
}
