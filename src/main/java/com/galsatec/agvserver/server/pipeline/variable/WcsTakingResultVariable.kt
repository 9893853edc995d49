package com.galsatec.agvserver.server.pipeline.variable

import com.galsatec.agvserver.server.pipeline.model.WcsKind
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**取货阶段的 WCS 回复([WcsCheckReply])
 */
internal object WcsTakingResultVariable : IVariable {
    override fun name() = "WCS取货回复"
    override fun code() = "WcsTakingResult"
    /**
     * Null when there is no taking target or no configured WCS path.
     */
    override fun eval(robot: SmartAgv2403): Any? = wcsReply(robot, WcsKind.TAKING)
}
