/*
 * Records an issued command with the robot state and task id at the time, stamped with a
 * nanosecond clock for age checks.
 */
package com.galsatec.agvserver.server.rcs.model

import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.common.Helpers
import java.time.Duration

class RCSCmdLog(
    val cmd: IRcsCmd,
    val state: RobotState,
    val taskid: Long = 0L,
    val timenanos: Long = Helpers.nanos()
) {
    val clsname: String get() = cmd.javaClass.simpleName

    fun expired(duration: Duration): Boolean {
        // Expired once creation time plus the duration lies strictly before the current nanos
        // reading.
        return timenanos + duration.toNanos() < Helpers.nanos()
    }

    override fun toString(): String {
        return "RCSCmdLog(cmd=$cmd,taskid=$taskid,state=${state.toStringShort()})"
    }

}
