/*
 * Records a move-back command sent for a robot state toward a destination point, with a creation
 * timestamp for age checks.
 */
package com.galsatec.agvserver.server.goaround

import com.galsatec.agvserver.server.domain.RobotState
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.common.Helpers
import java.time.Duration

data class MoveBackLog(
    val state: RobotState,
    val dst: PointModel,
    val cmd: IRcsCmd,
    val timenanos: Long = Helpers.nanos(),
) {
    /**
     * True only once more than duration has passed.
     */
    fun expired(duration: Duration): Boolean {
        return timenanos + duration.toNanos() < Helpers.nanos()
    }
}
