/*
 * Records a lift's task, height and yaw together with the nanos at which the record was created.
 */
package com.galsatec.agvserver.server.autocharging

import com.galsatec.common.Helpers
import java.time.Duration
import kotlin.math.abs

data class LiftLog(
    val robotid: Long,
    val taskid: Long,
    val height: Double,
    val yaw: Double,
    val timenanos: Long = Helpers.nanos(),
)
{
    fun expired(duration: Duration): Boolean {
        // True once more than the duration has passed since creation.
        return this.timenanos + duration.toNanos() < Helpers.nanos()
    }

    /**
     * Tolerances are strict. Example: expected height 1.0 matches 1.1 but not 1.2, and expected
     * yaw 0 matches 29 but not 30.
     */
    fun matches(expected_taskid: Long, expected_height: Double, expected_yaw: Double): Boolean =
        this.taskid == expected_taskid
                && abs(this.height - expected_height) < 0.15
                && abs(this.yaw - expected_yaw) < 30
}
