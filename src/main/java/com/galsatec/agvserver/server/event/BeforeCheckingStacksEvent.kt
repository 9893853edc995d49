/*
 * Pairs a robot and a task with a read-only stacks list, empty by default; the mutable allowed
 * flag starts false.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeCheckingStacksEvent(
    val robot: SmartAgv2403,
    val task: TaskInfo,
    val stacks: List<String> = listOf(),
    var allowed: Boolean = false
)
