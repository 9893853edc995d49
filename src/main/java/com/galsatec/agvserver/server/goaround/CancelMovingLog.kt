/*
 * Pairs a cancel-moving command with the RCS command log it concerns, timestamped at creation.
 */
package com.galsatec.agvserver.server.goaround

import com.galsatec.agvserver.server.rcs.agvcmd.CancelMovingCmd
import com.galsatec.agvserver.server.rcs.model.RCSCmdLog
import com.galsatec.common.Helpers
import java.time.Duration

data class CancelMovingLog(
    val cancelCmd: CancelMovingCmd,
    val movingLog: RCSCmdLog,
    val timenanos: Long = Helpers.nanos()
) {

    fun expired(duration: Duration): Boolean {
        // Strict comparison: exactly duration after creation still counts as live.
        return timenanos + duration.toNanos() < Helpers.nanos()
    }
}
