/*
 * Orders task log entries by ascending taskNo alone, without any tie-breaker.
 */
package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.domain.TaskLog

class TaskLogNoOrder : Comparator<TaskLog> {
    override fun compare(a: TaskLog, b: TaskLog): Int {
        return compareValues(a.taskNo, b.taskNo)
    }
}
