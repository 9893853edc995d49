/*
 * Pairs a scene id, defaulting to 0, with a default path limitation context.
 */
package com.galsatec.agvserver.server.rcs.service.planning

data class PlanningContext(
    val sceneid: Long = 0,  // 当前计算使用的为归属的场景
    val pathLimitationContext: PathLimitationContext = PathLimitationContext(),
)
