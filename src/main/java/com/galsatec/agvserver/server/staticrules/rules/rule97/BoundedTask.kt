/*
 * Pairs a task with the robot id it is bound to.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule97

import com.galsatec.agvserver.server.domain.TaskInfo

data class BoundedTask(val robotId: Long, val task: TaskInfo)
