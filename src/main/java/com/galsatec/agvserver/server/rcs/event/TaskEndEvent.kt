/*
 * Pairs a SmartAgv2403 with a TaskInfo; equality requires both the robot and the task to match.
 */
package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class TaskEndEvent(val robot: SmartAgv2403, val task: TaskInfo)
