/*
 * Exposes the putting-phase WCS check reply as WcsPuttingResult, computed by wcsReply with
 * WcsKind.PUTTING.
 */
package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.pipeline.model.WcsKind
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**放货阶段的 WCS 回复([WcsCheckReply])
 */
internal object WcsPuttingResultVariable : IVariable {
    override fun name() = "WCS放货回复"
    override fun code() = "WcsPuttingResult"
    /**
     * Null when there is no putting target or no configured WCS path.
     */
    override fun eval(robot: SmartAgv2403): Any? = wcsReply(robot, WcsKind.PUTTING)
}
