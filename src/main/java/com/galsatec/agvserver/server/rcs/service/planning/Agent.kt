/*
 * Bundles a robot id with callbacks that read its info, priorities, task ids and disposed state,
 * and that run its pre-loop step and its event loop.
 */
package com.galsatec.agvserver.server.rcs.service.planning

import com.galsatec.agvserver.server.domain.RobotInfo

data class Agent(
    val robotid: Long,
    val fninfo: () -> RobotInfo,
    val fnpriority: () -> String,
    val fndisposed: () -> Boolean,
    val fnbeforeloop: () -> Unit,
    val fndoeventloop: (PlanningContext) -> Unit,
    val fninnertaskid: () -> Long,
    val fnoutertaskid: () -> Long,
    val fngetselfpriority: () -> String,
)
