/*
 * Shared lookup behind WcsTakingResult and WcsPuttingResult: find the phase's target box, locate
 * the configured WCS path for that box's cell alias, then fetch the check reply for that path and
 * phase.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.pipeline.Common
import com.galsatec.agvserver.server.pipeline.model.BoxModel
import com.galsatec.agvserver.server.pipeline.model.WcsCheckReply
import com.galsatec.agvserver.server.pipeline.model.WcsKind
import com.galsatec.agvserver.server.pipeline.wcs.WcsConfigService
import com.galsatec.agvserver.server.pipeline.wcs.WcsGate
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/** 返回当前动作阶段(TAKING/PUTTING)对应 WCS 的 [WcsCheckReply];无目标或未配置路径 ⇒ null。
 */
internal fun wcsReply(robot: SmartAgv2403, kind: WcsKind): WcsCheckReply? {
    // With no target, the function returns before the config is read or any path is looked up.
    val target: BoxModel = WcsGate.target(robot, kind) ?: return null
    val config = Common.getConfigView(robot)
    val path = WcsConfigService.locatePath(config, WcsGate.cellAlias(target, kind)) ?: return null
    return Common.getWcsCheck(robot, path, kind)
}
