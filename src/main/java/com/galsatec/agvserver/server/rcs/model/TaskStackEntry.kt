/*
 * Groups a task's info with a bounded log map of capacity 4096 and a log store built from its
 * robot and task ids.
 */
package com.galsatec.agvserver.server.rcs.model

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.store.TaskLogStore
import com.galsatec.common.collections.QueuedMap

data class TaskStackEntry(
    val taskinfo: TaskInfo,
    val tasklogs: QueuedMap<String, Long> = QueuedMap(4096),
    val tasklogstore: TaskLogStore = TaskLogStore(taskinfo.robotId, taskinfo.taskId)
)
