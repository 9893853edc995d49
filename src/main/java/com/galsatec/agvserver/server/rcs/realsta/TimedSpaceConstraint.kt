/*
 * Constrains one agent with a timed space at a timestep, where positive defaults to false and can
 * be changed.
 */
package com.galsatec.agvserver.server.rcs.realsta

import com.galsatec.common.strings.DoubleExtension.format

data class TimedSpaceConstraint(override val agent: Int, override val space: TimedSpace, override val timestep: Double, override var positive: Boolean=false): IRealConstraint {
    override fun toString(): String {
        return "TimedSpaceConstraint(agent=${agent},space=${space},timestep=${timestep.format(1)},positive=${positive})"
    }

    /**
     * Shares the same space reference, so changing positive on the copy leaves the original
     * unchanged.
     */
    override fun copy(): IRealConstraint {
        return TimedSpaceConstraint(agent, space, timestep, positive)
    }
}
