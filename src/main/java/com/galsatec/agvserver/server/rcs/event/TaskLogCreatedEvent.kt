/*
 * Wraps one TaskLog and no robot; equality and hashCode follow that log.
 */
package com.galsatec.agvserver.server.rcs.event

import com.galsatec.agvserver.server.domain.TaskLog

data class TaskLogCreatedEvent(val tasklog: TaskLog)
