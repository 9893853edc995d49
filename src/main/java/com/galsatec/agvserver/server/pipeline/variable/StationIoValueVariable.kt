/*
 * Finds the station IO path from the source cell alias of the robot's taking target and fetches
 * the latest read for that path. When the station has an IO config, the read is passed through
 * IoComparator.actualWord, which gets both the raw and the parsed value.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.config.IoComparator
import com.galsatec.agvserver.server.pipeline.config.StationIoConfigService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 站点 IO 读数：按取货目标源储位别名定位站点 IO 配置路径并读取。
 * 无取货目标、无配置路径或无读数时返回 null。
 * 没有站点 IO 配置或无法换算时，原样返回读数值。
 */
object StationIoValueVariable : IVariable {
	override fun name() = "站点IO读数"
	override fun code() = "StationIoValue"
	override fun eval(robot: SmartAgv2403): Any? {
		// Each early return yields null, so a missing target, path or reading all look the same to
		// callers.
		val taskView = Common.getTakingTarget(robot) ?: return null
		val cfg = Common.getConfigView(robot)
		val path = StationIoConfigService.locatePath(cfg, taskView.srcCell.aliasname) ?: return null
		val read = Common.getStationIoRead(robot, path) ?: return null
		// 按站点 IO 配置换算实际读数；换算不出则原样返回读数
		val io = StationIoConfigService.fromView(cfg, path) ?: return read.value
		return IoComparator.actualWord(read.raw, read.value, io) ?: read.value
	}
}
