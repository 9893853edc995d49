/*
 * Pipeline condition that is ready only when the WCS gate permits taking for the robot, delegating
 * the check to WcsAllowedEvaluator with the TAKING kind.
 */
package com.galsatec.agvserver.server.pipeline.condition

import com.galsatec.agvserver.server.pipeline.model.WcsKind
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

/**
 * 是否充许放行取货
 */
object IsWcsTakingAllowedCondition : IPredefinedCondition {
    override fun name() = "就绪:WCS放行取货"
    override fun code() = "is-wcs-taking-allowed"
    override fun eval(robot: SmartAgv2403): Boolean = WcsAllowedEvaluator.allowed(robot, WcsKind.TAKING)
}
