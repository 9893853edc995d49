/*
 * Records one robot pause: robot and task, why it paused, the robot's state flags at that moment,
 * and a creation timestamp. The factory takes these from a live robot, and recheck results collect
 * in a bounded queue. resumenanos starts at 0 and is volatile so other threads see writes to it.
 */
package com.galsatec.agvserver.server.dutystate

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers

data class PauseLog (
    val robotid: Long,
    val taskid: Long,
    val reason: PauseReason = PauseReason.User,
    val naflag: Boolean = false,
    val erflag: Boolean = false,
    val offlag: Boolean = false,
    val idflag: Boolean = false,
    val doflag: Boolean = false,
    val timenanos: Long = Helpers.nanos(),
    val rechecklogs: SizeLimitedQueue<RecheckLog> = SizeLimitedQueue<RecheckLog>(gMaxRecheckLogs),
    @Volatile var resumenanos: Long = 0L,
){
    companion object{
        /**
         * Capacity given to every new log's recheck queue.
         */
        const val gMaxRecheckLogs = 150
        fun of(robot: SmartAgv2403, reason: PauseReason): PauseLog {
            // A robot with no reported state takes its flags from RobotState.empty instead of
            // failing.
            val robotState = robot.robotstate ?: RobotState.empty
            // Flags are passed by position in constructor order, naflag through doflag, so
            // reordering either side mismatches them silently.
            return PauseLog(
                robot.robotId,
                robot.taskid(),
                reason,
                robotState.notavaiable(),
                robotState.error(),
                robotState.offline(),
                robotState.idle(),
                robotState.doing(),
            );
        }
    }
}
