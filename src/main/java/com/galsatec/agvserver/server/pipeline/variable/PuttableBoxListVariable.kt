/*
 * Exposes the boxes waiting to be put for a robot, each resolved into a BoxModel against the
 * robot's scene model.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.BoxModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

object PuttableBoxListVariable : IVariable {
	override fun name() = "待放货料箱列表"
	override fun code() = "PuttableBoxList"
	override fun eval(robot: SmartAgv2403): Any {
		val puttableBoxList = Common.getPuttableBoxList(robot)
		val scene = robot.scenemodel()
		// Entries for which BoxModel.of returns null are dropped, and its failure callback reports
		// the box and reason via Common.warnBoxResolveFailed.
		return puttableBoxList.mapNotNull {
			BoxModel.of(scene, it) { box, reason -> Common.warnBoxResolveFailed(robot, box, reason) }
		}
	}
}
