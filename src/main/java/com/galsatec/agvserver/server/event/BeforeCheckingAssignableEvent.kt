/*
 * Pairs a robot with a task; assignable starts true and cause starts null, and both are mutable so
 * a receiver can change them.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class BeforeCheckingAssignableEvent (
    val robot: SmartAgv2403,
    val task: TaskInfo,
    var assignable: Boolean = true,
    var cause: String? = null
)
