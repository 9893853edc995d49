/*
 * Exposes the alias of the source cell of the robot's taking target, and yields null when there is
 * no taking target.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object TakingCellAliasVariable : IVariable {
	override fun name() = "取货储位别名"
	override fun code() = "TakingCellAlias"
	override fun eval(robot: SmartAgv2403) = Common.getTakingTarget(robot)?.srcCell?.aliasname
}
