/*
 * Builds one stack-log entry per change of a robot's stack: a snapshot of its chassis and lift
 * flags and task numbers, its stack contents, and the time it was taken.
 */
package com.galsatec.agvserver.server.stacklog

import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.common.time.DateExtention
import java.time.LocalDateTime

data class AgvStackLog(
    var robotId: RobotID = 0L,
    var taskId: TaskId = 0L,

    var chasStateFlag: String? = null,
    var chasTaskNo: TaskNo = 0L,

    var liftStateFlag: String? = null,
    var liftTaskNo: TaskNo = 0L,

    var stackList: List<String>? = emptyList(),

    var timestamp: String? = null)
{


    /**
     * Overwrites every field from the given state and returns this, so a new entry can be built
     * and filled in one expression.
     */
    fun set(state: RobotState) : AgvStackLog
    {
        robotId         = state.robotId
        taskId          = state.taskid
        chasStateFlag   = state.chasStateFlag
        chasTaskNo      = state.chasTaskNo
        liftStateFlag   = state.liftStateFlag
        liftTaskNo      = state.liftTaskNo
        // toList() makes a new list, so later changes to the robot's stack do not alter this
        // entry.
        stackList       = state.stacklist().toList()

        // The time comes from the server clock when the snapshot is taken, not from the state.
        timestamp       = LocalDateTime.now().format(DateExtention.gFormat2Millis)
        return this
    }
}
