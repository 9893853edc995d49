/*
 * Immutable wrapper around exactly one TaskInfo, with no other fields.
 */
package com.galsatec.agvserver.server.model

import com.galsatec.agvserver.server.domain.TaskInfo

data class TaskScannedMsg(
    val task: TaskInfo,
)
