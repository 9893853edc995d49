/*
 * Logs 30 box-taken notifications for three tasks of node 3701, reloads the state logs from the
 * database, then expects ten notifications back for each task.
 */
package com.galsatec.agvserver.server.hacluster

import com.galsatec.agvserver.RunningProgram
import com.galsatec.agvserver.server.event.AfterNotifyTakingDoneEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AgvStateLoggingTest {
    @Test
    fun `the database restore brings back the box notifications of every task, not only of the newest 20 rows`() {
        RunningProgram.start()
        // 3 tasks of 10 taken boxes each: 30 rows under the node's one notify tag
        for (task in 3700001L..3700003L) for (item in 1L..10L)
            AgvStateLoggingService.onNotifyTakingDone(AfterNotifyTakingDoneEvent(3701, task, item, "B$task-$item"))
        HAClusterLogDAO.flush()
        AgvStateLoggingService.toLoadAgvLogsFromDb()
        // Keeping only the newest 20 rows would give [0, 10, 10]; a task with no logs counts as 0.
        assertEquals(listOf(10, 10, 10), (3700001L..3700003L).map { AgvStateLoggingService.getTaskNotifyLogs(it)?.size() ?: 0 })
    }
}
