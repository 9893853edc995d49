/*
 * Exposes the robot's putting notify target, read from Common.getPuttingNotifyTarget each time the
 * pipeline evaluates it.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object PuttingNotifyTargetVariable : IVariable {
	override fun name() = "放货通知目标"
	override fun code() = "PuttingNotifyTarget"
	override fun eval(robot: SmartAgv2403) = Common.getPuttingNotifyTarget(robot)
}
