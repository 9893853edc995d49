/*
 * Exposes the robot's taking notify target, read from Common.getTakingNotifyTarget each time the
 * pipeline evaluates it.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object TakingNotifyTargetVariable : IVariable {
	override fun name() = "取货通知目标"
	override fun code() = "TakingNotifyTarget"
	override fun eval(robot: SmartAgv2403) = Common.getTakingNotifyTarget(robot)
}
