/*
 * Exposes the boxes waiting to be taken for a robot, each resolved into a BoxModel against the
 * robot's scene model.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.BoxModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object TakableBoxListVariable : IVariable {
	override fun name() = "待取货料箱列表"
	override fun code() = "TakableBoxList"
	override fun eval(robot: SmartAgv2403): Any {
		val bl = Common.getTakableBoxList(robot)
		val scene = robot.scenemodel()
		// Boxes for which BoxModel.of returns null are left out, and its callback reports each
		// failure via Common.warnBoxResolveFailed.
		return bl.mapNotNull {
			BoxModel.of(scene, it) { box, reason -> Common.warnBoxResolveFailed(robot, box, reason) }
		}
	}
}
